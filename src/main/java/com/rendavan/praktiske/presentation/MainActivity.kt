/*
 * Every screen change lands in show, which replaces the content of the container view and pushes a
 * back-stack entry named with the screen's title. A back-stack listener then copies the top
 * entry's name into the action bar and turns Up on while any entry exists. Article requests from
 * lists, articles and favorites all pass through openArticle, so the purchase check of
 * BillingUtils guards each one. Changes to favorite groups are written through ServiceBroker
 * first, and only then is the list on screen told to redraw.
 */
package com.rendavan.praktiske.presentation

import android.content.Intent
import android.os.Bundle
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.ServiceBroker

import org.jsoup.Jsoup

/**
 * Hosts every screen of the app: the onboarding on the first start, else the tabs, and the
 * screens that are opened from them on the back stack, whose names are the titles that the action
 * bar shows.
 */
class MainActivity : AppCompatActivity(),
        TabsContainerFragment.OnFragmentInteractionListener,
        OnboardingContainerFragment.OnFragmentInteractionListener,
        GenericArticleListFragment.OnFragmentInteractionListener,
        ArticleFragment.OnFragmentInteractionListener,
        FavoritesOverviewFragment.OnFragmentInteractionListener,
        FavoritesOverviewSelectionFragment.OnFragmentInteractionListener,
        FavoritesFragment.OnFragmentInteractionListener {

    companion object {
        private const val PRODUCT_ID = "objektivtpayment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The application context stays the same across recreation, so init returns early after a
        // rotation and the database is not opened again.
        ServiceBroker.getInstance().init(applicationContext)

        // Added after super.onCreate has restored any fragments and back stack, so the restore
        // itself does not reach the listener; the else branch below sets the title for that case.
        supportFragmentManager.addOnBackStackChangedListener { showTitle() }
        // Only a first creation chooses the start screen; after recreation the fragment manager
        // has already put the saved screen back into the container.
        if (savedInstanceState == null) {
            // The start screen is not added to the back stack, so back from it leaves the
            // activity.
            val start = if (PersistenceManager.instance.showOnboarding()) OnboardingContainerFragment() else TabsContainerFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(R.id.container, start).commit()
        } else {
            showTitle()
        }
    }

    private fun showTitle() {
        val count = supportFragmentManager.backStackEntryCount
        // With two entries the title is the name of entry 1, the second screen pushed; with none
        // it is the app name. The onboarding pushed by onShowOnboarding has a null name, so its
        // title is null.
        supportActionBar?.title = if (count == 0) getString(R.string.app_name) else supportFragmentManager.getBackStackEntryAt(count - 1).name
        supportActionBar?.setDisplayHomeAsUpEnabled(count > 0)
    }

    /**
     * Up behaves as back and pops the top entry; it is only shown while the stack is non-empty.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The arguments are set before the commit, so the fragment sees them from its first callback;
     * the title names the entry, which showTitle reads back.
     */
    private fun show(fragment: Fragment, arguments: Bundle?, title: String?) {
        fragment.arguments = arguments
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(title).commit()
    }

    /**
     * Opens the article, unless the free articles are used up: then it offers the purchase, which
     * opens the article once it is paid.
     */
    private fun openArticle(id: String?, title: String) {
        val billing = BillingUtils.getInstance()!!
        if (!billing.mustPurchaseToContinue()) {
            show(ArticleFragment(), ArticleFragment.getBundle(id, title), title)
            return
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.purchase_title)
                .setMessage(getString(R.string.purchase_message, billing.getPrice()))
                .setPositiveButton(R.string.purchase_buy) { _, _ ->
                    billing.purchase(this, PRODUCT_ID, object : BillingUtils.PurchaseListener {
                        // Opens the article when BillingUtils reports the purchase through this
                        // listener.
                        override fun purchased() {
                            show(ArticleFragment(), ArticleFragment.getBundle(id, title), title)
                        }
                    })
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * The text starts with the title and a blank line, so sharing Kompost with the body Tag vand
     * sends Kompost, an empty line, then Tag vand. createChooser shows the picker every time,
     * titled with the article title.
     */
    private fun share(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + "\n\n" + text)
        startActivity(Intent.createChooser(intent, title))
    }

    // The group lists read ServiceBroker on each draw, so the list on screen only has to redraw.
    private fun refreshFavoriteGroups() {
        (findViewById<ListView>(R.id.favorites)?.adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    /**
     * Only the about action is handled; its title is read from the database article, which is
     * empty when that id is not found.
     */
    override fun onActionSelected(actionId: Int) {
        if (actionId == R.id.action_about) {
            val aboutUsId = getString(R.string.about_us_content_id)
            val title = ServiceBroker.getInstance().getArticle(aboutUsId).title
            show(ArticleFragment(), ArticleFragment.getBundle(aboutUsId, title), title)
        }
    }

    override fun onSkipOnboarding() {
        // Cleared before navigating, so the onboarding is not shown on the next start, whichever
        // branch runs.
        PersistenceManager.instance.disableShowOnboarding()
        // Opened from the about page, the onboarding goes back there; on the first start the tabs
        // take its place.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            // Replaced without a back-stack entry, so back from the tabs does not return to the
            // onboarding.
            supportFragmentManager.beginTransaction().replace(R.id.container, TabsContainerFragment.newInstance()).commit()
        }
    }

    /**
     * Pushed with a null title, so showTitle sets a null title while it is shown.
     */
    override fun onShowOnboarding() {
        show(OnboardingContainerFragment(), null, null)
    }

    /**
     * All three pickers route to openArticle, so the purchase check applies wherever an article is
     * chosen.
     */
    override fun onArticlePickedFromList(id: String?, title: String) {
        openArticle(id, title)
    }

    override fun onArticlePickedFromArticle(id: String?, title: String) {
        openArticle(id, title)
    }

    override fun onArticlePickedFromFavorites(id: String?, title: String) {
        openArticle(id, title)
    }

    override fun onShareArticle(articleId: String?, articleTitle: String) {
        val content = ServiceBroker.getInstance().getArticle(articleId).content
        // An unknown id has no content, which becomes an empty string; Jsoup keeps only the text,
        // so <p>Tag <b>vand</b></p> is shared as Tag vand.
        share(articleTitle, Jsoup.parse(content ?: "").text())
    }

    override fun onShowNotes(articleId: String?) {
        // Titled with the fab_notes string rather than the article title.
        show(NotesFragment(), NotesFragment.getBundle(articleId), getString(R.string.fab_notes))
    }

    override fun onFavoriteSelected(articleId: String?, articleTitle: String) {
        show(FavoritesOverviewSelectionFragment(), FavoritesOverviewSelectionFragment.getBundle(articleId.toString(), articleTitle), articleTitle)
    }

    override fun onFavoriteGroupToggles(groupId: String, articleId: String, title: String) {
        // ServiceBroker saves the toggle before the redraw, so the marks drawn come from the
        // stored groups.
        ServiceBroker.getInstance().toggleFavorite(groupId, articleId, title)
        refreshFavoriteGroups()
    }

    override fun onFavoriteGroupCreate() {
        val name = EditText(this)
        name.setHint(R.string.favorite_group_name)
        AlertDialog.Builder(this)
                .setTitle(R.string.favorite_group_add)
                .setView(name)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (name.text.isNotBlank()) {
                        // Blank input is dropped and padded input is trimmed, so '  Køkken '
                        // becomes 'Køkken'. The dialog closes on OK either way.
                        ServiceBroker.getInstance().addFavoriteGroup(name.text.trim().toString())
                        refreshFavoriteGroups()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    override fun onFavoriteGroupClicked(groupId: String, title: String) {
        show(FavoritesFragment(), FavoritesFragment.getBundle(groupId, title), title)
    }

    override fun onFavoriteGroupDelete(groupId: String) {
        // The group is removed from storage first and the top screen is popped afterwards, so the
        // screen beneath draws from the updated groups.
        ServiceBroker.getInstance().removeFavoriteGroup(groupId)
        supportFragmentManager.popBackStack()
    }

    override fun onFavoriteGroupShared(favoriteGroupId: String) {
        val group = ServiceBroker.getInstance().getFavoriteGroup(favoriteGroupId)
        // One title per line, with null titles as empty lines: favorites Kompost and Æbletræ give
        // Kompost, a newline, then Æbletræ, and share puts the group title and a blank line before
        // them.
        share(group.title, group.favorites.joinToString("\n") { it.title.orEmpty() })
    }
}
