package com.rendavan.praktiske.model

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.rendavan.praktiske.R
import com.rendavan.praktiske.database.DataBaseHelper
import com.rendavan.praktiske.database.PersistenceManager

import java.text.Collator
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Serves the articles of the bundled database and the favorite groups, which PersistenceManager
 * keeps.
 */
class ServiceBroker {

    /**
     * Told once the database is open; see init.
     */
    interface InitCallback {
        fun initialized()
    }

    private var mContext: Context? = null
    private var mHelper: DataBaseHelper? = null
    // The database is read-only, so each list is read once.
    private val mArticleLists = HashMap<String, List<Article>>()
    private var mInitialized = false
    private val mCallbacks = ArrayList<InitCallback>()
    /**
     * Callbacks registered before the database opens are run from the main looper.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    companion object {
        const val DATABASE_NAME = "praktiske.sqlite"
        private const val MY_FAVORITES_ID = "MY_FAVORITES"
        private var INSTANCE: ServiceBroker? = null

        fun getInstance(): ServiceBroker = INSTANCE ?: ServiceBroker().also { INSTANCE = it }
    }

    /**
     * Opens the database off the main thread; the callbacks registered meanwhile run on the main
     * thread once it is open. Later calls with the same context do nothing.
     */
    fun init(context: Context) {
        // The same context resets nothing, so the open database and the lists already read are
        // kept.
        if (context == mContext) return
        mContext = context
        // A new context drops the helper and the lists read through the old one.
        mHelper = null
        mArticleLists.clear()
        mInitialized = false
        thread {
            // Copies and opens the database.
            helper
            mHandler.post {
                // A newer init may have replaced the context while this thread ran. Then this
                // result is stale, and the callbacks wait for the newer one.
                if (context == mContext) {
                    mInitialized = true
                    // Copied and cleared before running, so each waiting callback runs once even
                    // if one of them changes mCallbacks.
                    val callbacks = ArrayList(mCallbacks)
                    mCallbacks.clear()
                    callbacks.forEach { it.initialized() }
                }
            }
        }
    }

    fun registerForInitCallback(callback: InitCallback) {
        // Once the database is open, the callback runs at once on the caller's thread. A callback
        // already waiting is not added twice.
        if (mInitialized) {
            callback.initialized()
        } else if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback)
        }
    }

    // The first caller copies and opens the database; a caller on another thread meanwhile waits.
    private val helper: DataBaseHelper
        /**
         * The lock is this instance. mContext!! throws when init has not been called.
         */
        @Synchronized get() = mHelper ?: DataBaseHelper(mContext!!, DATABASE_NAME, true).also { mHelper = it }

    /**
     * An empty condition gives every article but the about-us one.
     */
    fun getAllArticlesSimple(aboutUsId: String) = getArticlesSimple("", aboutUsId)

    fun getAllIllustrationsArticlesSimple(aboutUsId: String) =
            getArticlesSimple(" AND title LIKE ?", aboutUsId, "%illustration%")

    fun getAllVideosArticlesSimple(aboutUsId: String) =
            getArticlesSimple(" AND content LIKE ?", aboutUsId, "%class='video-placeholder'%")

    /**
     * Id and title of the articles that meet the condition, the about-us article left out, in
     * Danish alphabetical order (æ, ø, å after z).
     */
    private fun getArticlesSimple(condition: String, vararg args: String): List<Article> = mArticleLists.getOrPut(condition + args.joinToString()) {
        val articles = ArrayList<Article>()
        // With no database the empty list is cached as well and stays for this context.
        helper.database?.rawQuery("SELECT id, title FROM article WHERE id != ?$condition", args)?.use { cursor ->
            while (cursor.moveToNext()) {
                articles.add(Article(cursor.getString(0), cursor.getString(1)))
            }
        }
        articles.sortedWith(compareBy(Collator.getInstance(Locale("da", "DK"))) { it.title })
    }

    /**
     * The article with its content; an unknown id gives an article with no content.
     */
    fun getArticle(id: String?): Article {
        // A null id is queried as the empty string.
        helper.database?.rawQuery("SELECT title, content FROM article WHERE id = ?", arrayOf(id ?: ""))?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Returning from inside use still closes the cursor.
                return Article(id, cursor.getString(0), cursor.getString(1))
            }
        }
        return Article(id, "")
    }

    fun hasNoteOrPhotos(articleId: String?): Boolean {
        val id = articleId ?: return false
        // A null id gives false without reading storage.
        return PersistenceManager.instance.isNoteSet(id) || PersistenceManager.instance.getPhotos(id).isNotEmpty()
    }

    /**
     * The stored groups. While none are stored, the read-only group of the favourites that the
     * database holds from earlier versions is made and stored.
     */
    val favoriteGroups: ArrayList<FavoriteGroup>
        get() {
            val groups = PersistenceManager.instance.getArticlesAsFavorite()
            if (groups.isEmpty()) {
                // Needs init to have been called first, for the string resource.
                val myFavorites = FavoriteGroup(MY_FAVORITES_ID, mContext!!.getString(R.string.favorites_my_favorites), true)
                for (favourite in helper.allFavourites) {
                    myFavorites.favorites.add(Favorite(favourite.id, favourite.headWord, MY_FAVORITES_ID))
                }
                groups.add(myFavorites)
                // Stored at once, so the group is built only while nothing is stored. Removing
                // every group makes the next read build it again.
                PersistenceManager.instance.setArticlesAsFavorite(groups)
            }
            return groups
        }

    /**
     * Throws NoSuchElementException when no stored group has the id.
     */
    fun getFavoriteGroup(id: String): FavoriteGroup = favoriteGroups.first { it.id == id }

    fun getFavorites(groupId: String): List<Favorite> = getFavoriteGroup(groupId).favorites

    fun isArticleAsFavorite(articleId: String?): Boolean =
            articleId != null && favoriteGroups.any { it.isArticleInGroup(articleId) }

    /**
     * Random ids, so two groups with the same title stay distinct.
     */
    fun addFavoriteGroup(title: String) = updateFavoriteGroups { groups ->
        groups.add(FavoriteGroup(UUID.randomUUID().toString(), title, false))
    }

    fun removeFavoriteGroup(id: String) = updateFavoriteGroups { groups ->
        groups.removeAll { it.id == id }
    }

    /**
     * Adds the article to the group, or takes it out when the group holds it already.
     */
    fun toggleFavorite(groupId: String, articleId: String, title: String) = updateFavoriteGroups { groups ->
        val group = groups.first { it.id == groupId }
        if (group.isArticleInGroup(articleId)) {
            // Removes every entry with this article id, duplicates included.
            group.favorites.removeAll { it.id == articleId }
        } else {
            group.favorites.add(Favorite(articleId, title, groupId))
        }
    }

    private fun updateFavoriteGroups(change: (ArrayList<FavoriteGroup>) -> Unit) {
        // The change works on the groups just read, and the whole list is written back.
        val groups = favoriteGroups
        change(groups)
        PersistenceManager.instance.setArticlesAsFavorite(groups)
    }
}
