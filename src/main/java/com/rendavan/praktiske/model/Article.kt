/*
 * Holds an article's id, title and optional body text, and derives a one-character first letter
 * from the title.
 */
package com.rendavan.praktiske.model

class Article {
    var id: String?
    var title: String = ""
    var content: String? = null

    constructor(id: String?, title: String) {
        this.id = id
        this.title = title
    }
    constructor(id: String?, title: String, content: String?) {
        this.id = id
        this.title = title
        this.content = content
    }
    val firstLetter : String
        get() {
            // The title must not be empty, or substring throws. Characters in the checked range
            // and æ, ø and å are uppercased, and any other first character, such as a digit, is
            // returned unchanged.
            var c = this.title.substring(0, 1)

            if (c[0] > 'A' && c[0] <= 'z' || c[0] == 'æ' || c[0] == 'ø' || c[0] == 'å' || c[0] == 'Æ' || c[0] == 'Ø' || c[0] == 'Å')
                c = c.toUpperCase()

            return c
        }
}
