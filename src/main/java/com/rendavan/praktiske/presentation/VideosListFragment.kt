/*
 * Lists video articles by handing the inherited list fragment the result of a ServiceBroker query.
 */
package com.rendavan.praktiske.presentation

import android.os.Bundle

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.ServiceBroker

class VideosListFragment : GenericArticleListFragment() {
    /**
     * Nothing is cached here, so every read of this property calls the broker again with the
     * string resource about_us_content_id.
     */
    override val articles: List<Any>
        get() = ServiceBroker.getInstance().getAllVideosArticlesSimple(
            getString(
                R.string.about_us_content_id
            )
        )

    companion object {
        fun newInstance() =
            VideosListFragment().apply {
                arguments = Bundle()
            }
    }

}
