/*
 * Stores app settings and user data in one private SharedPreferences file, reached through a
 * single shared instance. initInstance must run first. It sets the context from which every access
 * fetches the preferences. Plain values live under fixed keys. Notes and photo lists use a key
 * prefix joined to a parent ID. Photo lists and favourite groups are stored as Gson JSON strings.
 * Every setter commits its change synchronously.
 */
package com.rendavan.praktiske.database

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rendavan.praktiske.model.FavoriteGroup

class PersistenceManager {
    private var context: Context? = null
    private val gson = Gson()

    /**
     * Fetched again on each access; a null context makes this throw.
     */
    private val preferences: SharedPreferences
        get() = context!!.getSharedPreferences(PREF_NAME, MODE)

    /**
     * Each access creates a new editor, so every setter commits only its own change.
     */
    private val editor: SharedPreferences.Editor
        get() = preferences.edit()

    fun storeRegistrationId(id: String?) {
        editor.putString(REGISTRATION_ID_KEY, id).commit()
    }

    fun storeFCMToken(token: String?) {
        editor.putString(FCM_TOKEN_KEY, token).commit()
    }

    fun getRegistrationId(): String? {
        // Returns null when nothing is stored, which the app's registration code treats as never
        // registered.
        return preferences.getString(REGISTRATION_ID_KEY, null)
    }

    fun getFCMToken(): String? {
        // Defaults to an empty string, so a comparison with any real token differs until one is
        // stored.
        return preferences.getString(FCM_TOKEN_KEY, "")
    }

    fun getNote(parentId: String): String? {
        // The key joins prefix and ID, e.g. parentId "42" gives "NOTE_KEY42"; a missing note
        // returns "".
        return preferences.getString(NOTE_KEY + parentId, "")
    }

    fun setNote(parentId: String, text: String?) {
        editor.putString(NOTE_KEY + parentId, text).commit()
    }

    fun setPhotos(parentId: String, files: ArrayList<String>?) {
        // Gson writes a null list as the JSON text "null".
        val data = gson.toJson(files)
        editor.putString(PHOTO_KEY + parentId, data).commit()
    }

    fun getPhotos(parentId: String): ArrayList<String> {
        val data = preferences.getString(PHOTO_KEY + parentId, "")
        // With the raw ArrayList class, JSON string arrays come back as lists of strings. An
        // absent entry reads as "", for which fromJson returns null, so an empty list is returned.
        val photos = gson.fromJson(data, ArrayList::class.java) as ArrayList<String>?
        return if (photos == null) ArrayList() else photos
    }

    fun isNoteSet(parentId: String): Boolean {
        val note = getNote(parentId)
        // The trim drops every character up to and including space, so "  " counts as unset, as
        // does the default "".
        return note!!.trim { it <= ' ' }.isNotEmpty()
    }

    fun isPurchased(): Boolean {
        return preferences.getBoolean(PURCHASE_KEY, false)
    }

    fun setPurchased() {
        editor.putBoolean(PURCHASE_KEY, true).commit()
    }

    fun getPurchasePrice(): String? {
        // "-" is returned when no price has been stored.
        return preferences.getString(PURCHASE_PRICE_KEY, "-")
    }

    fun setPurchasePrice(price: String?) {
        editor.putString(PURCHASE_PRICE_KEY, price).commit()
    }

    fun getArticleViews(): Int {
        return preferences.getInt(ARTICLE_VIEWS_KEY, 0)
    }

    fun incArticleViews() {
        // Reads the current count and writes it plus one, e.g. 4 becomes 5.
        editor.putInt(ARTICLE_VIEWS_KEY, getArticleViews() + 1).commit()
    }

    fun showOnboarding(): Boolean {
        // Defaults to true, so onboarding shows until disableShowOnboarding is called.
        return preferences.getBoolean(SHOW_ONBOARDING_KEY, true)
    }

    fun disableShowOnboarding() {
        editor.putBoolean(SHOW_ONBOARDING_KEY, false).commit()
    }

    fun setArticlesAsFavorite(favoriteGroups: ArrayList<FavoriteGroup>?) {
        val data = gson.toJson(favoriteGroups)
        editor.putString(FAVORITE_GROUPS, data).commit()
    }

    fun getArticlesAsFavorite(): ArrayList<FavoriteGroup> {
        // Get the stored string representation of the favorite groups
        val data = preferences.getString(FAVORITE_GROUPS, "")

        // Backcast the saved object to a list of custom type
        val listType = object : TypeToken<ArrayList<FavoriteGroup>>() {}.type
        val favoriteGroups = gson.fromJson<ArrayList<FavoriteGroup>>(data, listType)

        // Never return null, return an empty list instead
        return if (favoriteGroups == null) ArrayList() else favoriteGroups
    }

    companion object {
        const val PREF_NAME = "Praktiske"
        const val MODE = Context.MODE_PRIVATE
        private const val REGISTRATION_ID_KEY = "registrationID"
        private const val FCM_TOKEN_KEY = "FCMtoken"
        private const val NOTE_KEY = "NOTE_KEY"
        private const val PHOTO_KEY = "PHOTO_KEY"
        private const val PURCHASE_KEY = "PURCHASE_KEY"
        private const val PURCHASE_PRICE_KEY = "PURCHASE_PRICE_KEY"
        private const val ARTICLE_VIEWS_KEY = "ARTICLE_VIEWS_KEY"
        private const val SHOW_ONBOARDING_KEY = "SHOW_ONBOARDING_KEY"
        private const val FAVORITE_GROUPS = "FAVORITE_GROUPS_2"

        /**
         * Reading this before initInstance throws UninitializedPropertyAccessException.
         */
        lateinit var instance: PersistenceManager

        /**
         * Each call replaces the shared instance with a fresh one bound to the given context.
         */
        fun initInstance(context: Context?) {
            instance = PersistenceManager()
            instance.context = context
        }
    }
}
