/*
 * Shows one article in a web view, loaded by id from ServiceBroker, and sends favorite, share,
 * notes, onboarding and in-article article clicks to the host activity through
 * OnFragmentInteractionListener. onCreate reads the id from the arguments built by getBundle,
 * before onCreateView uses it to choose between the normal layout and the about-us layout, which
 * hides the FAB and shows the onboarding entry. The web view and FAB listeners are set in onResume
 * and cleared in onPause, so their callbacks reach this fragment only while it is resumed. The
 * host must implement the listener interface, or attaching throws.
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FragmentContentBinding
import com.rendavan.praktiske.model.Article
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.components.ArticleWebView
import com.rendavan.praktiske.presentation.components.FabExpanded

/**
 * A [BaseFragment] subclass.
 * Use the [ArticleFragment.getBundle] factory method to
 * create the arguments for this fragment.
 *
 */
class ArticleFragment() : BaseFragment(), ArticleWebView.OnWebviewInteractionListener, FabExpanded.FABInteractionListener {

    companion object {
        private const val KEY_ARTICLE_ID = "KEY_ARTICLE_ID"
        private const val KEY_TITLE = "KEY_ARTICLE_TITLE"

        @JvmStatic
        fun getBundle(articleId: String?, title: String?): Bundle {

            val bundle = Bundle()
            bundle.putString(KEY_ARTICLE_ID, articleId)
            bundle.putString(KEY_TITLE, title)
            return bundle

        }

    }

    private var mArticleId: String? = null
    private var mArticle: Article? = null
    private lateinit var binding: FragmentContentBinding
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the id stays null, and the code below treats it as an ordinary article
        // id.
        arguments?.let { bundle ->
            try {
                mArticleId = bundle.getString(KEY_ARTICLE_ID)
            } catch (e: Exception) {
            }
        }

        // The about-us page is not counted as an article view; a null id differs from the about-us
        // id, so it is counted.
        if (mArticleId!= getString(R.string.about_us_content_id)) {
            BillingUtils.getInstance()?.incrementArticleViews()
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false)

        // Only real articles get the favorite menu; the about-us page replaces the FAB with the
        // onboarding link and the app-name caption.
        if (mArticleId != getString(R.string.about_us_content_id)) {
            setHasOptionsMenu(true)
        }
        else {
            setHasOptionsMenu(false)
            binding.fabExpanded.visibility = View.GONE
            binding.viewOnboarding.visibility = View.VISIBLE
            binding.infoTopText.visibility = View.VISIBLE
            binding.infoTopText.text = getString(R.string.app_name) + ": "
            binding.viewOnboarding.setOnClickListener(object: View.OnClickListener {

                override fun onClick(view: View?) {
                    // mListener is set in onAttach, which throws unless the host implements the
                    // interface, so it is non-null from attach until onDetach.
                    mListener!!.onShowOnboarding()
                }

            })
        }

        // The read-out control is enabled only when the web view reports read-out support.
        binding.fabExpanded.setReadoutEnabled(binding.webview.isReadoutSupported)

        // Fetch article.
        val broker = ServiceBroker.getInstance()
        mArticle = broker.getArticle(mArticleId)

        // Content is loaded once per view creation, not in onResume, so resuming does not reload
        // the page.
        binding.webview.loadContent(mArticle?.content)
        return binding.root

    }

    override fun onResume() {
        super.onResume()
        // Set listener for article clicks.
        binding.webview.setListener(this)

        binding.fabExpanded.setListener(this)

        // Update if article has notes or pictures.
        binding.fabExpanded.setHasNotesOrPhotos(ServiceBroker.getInstance().hasNoteOrPhotos(mArticleId))

    }

    override fun onPause() {
        super.onPause()
        // Detach the listeners.
        binding.webview.setListener(null)
        binding.fabExpanded.setListener(null)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.article_menu, menu)

        val broker = ServiceBroker.getInstance()
        // The star icon is chosen each time the menu is built, from the broker's current favorite
        // state for this id.
        menu.findItem(R.id.action_favorite).setIcon(if (broker.isArticleAsFavorite(mArticleId)) R.drawable.ic_star else R.drawable.ic_star_outline)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_favorite) {
            if (mListener != null) {
                mListener?.onFavoriteSelected(mArticleId, mArticle?.title.toString())
            }

            // Invalidating rebuilds the menu through onCreateOptionsMenu, so the star shows
            // whatever favorite state the listener left behind.
            activity!!.invalidateOptionsMenu()
            return true
        }

        return super.onOptionsItemSelected(item)

    }


    override fun onArticleClickedFromWebview(articleId: String?) {
        val broker = ServiceBroker.getInstance()
        val article = broker.getArticle(articleId)
        // The linked article is looked up so the host receives its title along with its id.
        mListener!!.onArticlePickedFromArticle(articleId, article.title)
    }

    override fun onLinkClicked(link: String?) {
        // The link opens in whichever app handles ACTION_VIEW for the parsed URI; startActivity
        // throws if no app does.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(intent)
    }

    override fun onTextHighlighted() {

        // Highlighting text expands the FAB and pulses its sound button, pointing the user to
        // read-out of the selection.
        view!!.findViewById<FabExpanded>(R.id.fabExpanded).expandFab()
        view!!.findViewById<FabExpanded>(R.id.fabExpanded).pulsateSound()

    }

    override fun onTextNotHighlighted() {
    }

    override fun onSpeechStart() {
    }

    override fun onSpeechError() {
    }

    override fun onSpeechDone() {
        // Lets the FAB know that speech has finished.
        view!!.findViewById<FabExpanded>(R.id.fabExpanded).soundDidFinish()
    }

    override fun startReadOut() {
        binding.webview.readSelectedText()
    }

    override fun stopReadOut() {
        binding.webview.stopSpeaking()
    }

    override fun share() {

        // Nothing is shared when the article or its title is missing.
        mArticle?.title?.let { title -> mListener?.onShareArticle(mArticleId, title) }

    }

    override fun displayNotes() {

        mListener?.onShowNotes(mArticleId)

    }

    /**
     * Must be implemented by the host activity, as onAttach enforces.
     */
    interface OnFragmentInteractionListener {

        fun onFavoriteSelected( articleId: String?, articleTitle : String )
        fun onShowNotes(articleId : String?)
        fun onShowOnboarding()
        fun onShareArticle(articleId : String?, articleTitle : String )
        fun onArticlePickedFromArticle(id: String?, title: String)
    }

}
