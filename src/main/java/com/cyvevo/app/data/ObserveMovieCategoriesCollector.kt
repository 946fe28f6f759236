/*
 * Receives each category-entity list from upstream and emits, in the same order, a VodCategory
 * list holding each entity's id and name.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodCategoryEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveMovieCategoriesCollector<T>(
    private val downstream: FlowCollector<List<VodCategory>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as List<VodCategoryEntity>
        downstream.emit(list.map { VodCategory(it.categoryId, it.categoryName) })
    }
}
