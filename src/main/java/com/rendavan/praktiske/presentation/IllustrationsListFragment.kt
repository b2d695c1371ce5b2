/*
 * Feeds the shared alphabetic list with illustration articles from ServiceBroker, passing the
 * about-us content id string. The getter queries the broker again on every access.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle
import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.ServiceBroker

class IllustrationsListFragment : GenericArticleListFragment() {

    override val articles: List<Any>
        get() = ServiceBroker.getInstance().getAllIllustrationsArticlesSimple(getString(R.string.about_us_content_id))

    companion object {
        fun newInstance(): IllustrationsListFragment {
            val fragment = IllustrationsListFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
