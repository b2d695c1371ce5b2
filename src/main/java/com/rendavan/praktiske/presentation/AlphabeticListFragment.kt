package com.rendavan.praktiske.presentation

import android.os.Bundle

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.ServiceBroker

/**
 * AlphabeticListFragment presents the list of all articles, leaving out the about us content.
 */
class AlphabeticListFragment() : GenericArticleListFragment() {

    companion object {
        fun newInstance(): AlphabeticListFragment {
            val fragment = AlphabeticListFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * The about-us content id is passed so the broker can leave that article out of the alphabetic
     * list.
     */
    override val articles: List<Any>
        get() = ServiceBroker.getInstance().getAllArticlesSimple(getString(R.string.about_us_content_id))

}
