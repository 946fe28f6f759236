/*
 * Keeps two newest-first lists of HistoryItem, recent history and favorites, as JSON under
 * separate keys of one SharedPreferences file. An entry is identified by its id together with its
 * type. Each call loads a list through getList, changes a copy and writes it back whole through
 * saveList.
 */
package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HistoryManager {

    private const val PREFS_NAME = "APP_HISTORY_PREFS"
    private const val KEY_HISTORY = "history_list"
    private const val KEY_FAVORITES = "favorites_list"
    private const val MAX_HISTORY = 50

    fun addToHistory(context: Context, item: HistoryItem) {
        val list = getHistory(context).toMutableList()

        // Removing any earlier copy first moves a revisited item to the front instead of
        // duplicating it.
        list.removeAll { it.id == item.id && it.type == item.type }

        list.add(0, item)

        // At most one entry can overflow because the stored list was already capped: 50 stored
        // items plus a new one gives 51, and the oldest is dropped.
        if (list.size > MAX_HISTORY) {
            list.removeAt(list.size - 1)
        }

        saveList(context, KEY_HISTORY, list)
    }

    fun getHistory(context: Context): List<HistoryItem> {
        return getList(context, KEY_HISTORY)
    }

    fun toggleFavorite(context: Context, item: HistoryItem) {
        val list = getFavorites(context).toMutableList()
        val existing = list.find { it.id == item.id && it.type == item.type }

        if (existing != null) {
            list.remove(existing)
        } else {
            // New favorites go to the front, so the list stays newest-first.
            list.add(0, item)
        }

        saveList(context, KEY_FAVORITES, list)
    }

    fun isFavorite(context: Context, id: Int, type: ContentType): Boolean {
        val list = getFavorites(context)
        return list.any { it.id == id && it.type == type }
    }

    fun getFavorites(context: Context): List<HistoryItem> {
        return getList(context, KEY_FAVORITES)
    }

    fun clearHistory(context: Context) {
        // Writes an empty list and leaves favorites untouched, whereas clearAllSessionData removes
        // both keys.
        saveList(context, KEY_HISTORY, emptyList())
    }

    fun clearAllSessionData(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }

    private fun saveList(context: Context, key: String, list: List<HistoryItem>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val gson = Gson()
        val json = gson.toJson(list)
        prefs.edit().putString(key, json).apply()
    }

    private fun getList(context: Context, key: String): List<HistoryItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val gson = Gson()
        // A key that was never saved yields an empty list without parsing.
        val json = prefs.getString(key, null) ?: return emptyList()

        val type = object : TypeToken<List<HistoryItem>>() {}.type
        return gson.fromJson(json, type)
    }
}
