/*
 * Keeps a set of favorite stream IDs as a JSON array in a private SharedPreferences file. Every
 * public call re-reads and parses the stored JSON, and toggleFavorite writes the whole set back,
 * so there is no in-memory cache.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object FavoriteManager {
    private const val PREF_NAME = "FAVORITES_PREFS"
    private const val KEY_FAVORITES = "favorite_channels"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun isFavorite(context: Context, streamId: Int): Boolean {
        val favorites = getFavorites(context)
        return favorites.contains(streamId)
    }

    /**
     * Read-modify-write: an ID that is present is removed and a missing one is added, so toggling
     * 7 on {3, 7} saves [3].
     */
    fun toggleFavorite(context: Context, streamId: Int) {
        val favorites = getFavorites(context).toMutableSet()
        if (favorites.contains(streamId)) {
            favorites.remove(streamId)
        } else {
            favorites.add(streamId)
        }
        saveFavorites(context, favorites)
    }

    private fun getFavorites(context: Context): Set<Int> {
        val json = getPrefs(context).getString(KEY_FAVORITES, "[]")
        val type = object : TypeToken<Set<Int>>() {}.type
        // A missing key parses the "[]" default to an empty set, and a null result from Gson also
        // maps to empty.
        return Gson().fromJson<Set<Int>>(json, type) ?: emptySet()
    }

    private fun saveFavorites(context: Context, favorites: Set<Int>) {
        val json = Gson().toJson(favorites)
        getPrefs(context).edit().putString(KEY_FAVORITES, json).apply()
    }

    fun getFavoriteChannels(context: Context, allChannels: List<LiveStream>): List<LiveStream> {
        val favorites = getFavorites(context)
        // The result keeps the order of allChannels.
        return allChannels.filter { it.streamId in favorites }
    }

    fun clearAll(context: Context) {
        // Clears the whole preference file, not only the favorites key.
        getPrefs(context).edit().clear().apply()
    }
}
