/*
 * Holds one favourite row: its id and head word, both nullable strings.
 */
package com.rendavan.praktiske.database

class DatabaseFavourite {
    var id: String? = null
    var headWord: String? = null

    constructor() {

    }

    constructor(id: String?, headWord: String?) {
        this.id = id
        this.headWord = headWord
    }

}
