/*
 * A named group of Favorite entries with a readonly flag; its favorites list starts empty and
 * callers fill it.
 */
package com.rendavan.praktiske.model

class FavoriteGroup
{
    var id: String = ""
    var title: String = ""
    var readonly : Boolean = false
    var favorites: ArrayList<Favorite> = ArrayList()

    constructor(id: String, title: String, readonly: Boolean)
    {
        this.id = id
        this.title = title
        this.readonly = readonly
    }

    fun isArticleInGroup(articleId: String) : Boolean
    {
        // Compares each favourite's id with the article id in turn, so an empty group returns
        // false.
        for (favorite in favorites)
        {
            if (favorite.id == articleId) return true
        }

        return false
    }
}
