/*
 * Maps each category-entity list that upstream emits into a VodCategory list, one per entity,
 * built from id and name in the same order.
 */
package com.cyvevo.app.data

import com.cyvevo.app.data.db.VodCategoryEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveSeriesCategoriesCollector<T>(
    private val downstream: FlowCollector<List<VodCategory>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as List<VodCategoryEntity>
        downstream.emit(list.map { VodCategory(it.categoryId, it.categoryName) })
    }
}
