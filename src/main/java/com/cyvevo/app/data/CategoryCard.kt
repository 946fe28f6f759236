/*
 * Plain value pairing a category id and name with poster and sample strings.
 */
package com.cyvevo.app.data

data class CategoryCard(val categoryId: String, val name: String, val poster: String, val sample: String)
