/*
 * Holds a favourited item's id and title, plus an optional group id that only the three-argument
 * constructor sets.
 */
package com.rendavan.praktiske.model

class Favorite
{
    var id: String? = null
    var groupId: String? = null
    var title: String? = null

    constructor(id: String?, title: String?)
    {
        this.id = id
        this.title = title
    }

    constructor(id: String?, title: String?, groupId: String?)
    {
        this.id = id
        this.title = title
        this.groupId = groupId
    }
}
