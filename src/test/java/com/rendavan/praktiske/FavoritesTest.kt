/*
 * Covers favourite groups: the read-only "Mine favoritter" group that the first start fills from
 * earlier favourites, groups that users add and delete, and the star that adds or removes an
 * article in a chosen group. Tests act through the favourites tab's list, whose rows are built
 * straight from its adapter, and check the result both on screen and in ServiceBroker, keyed by
 * group id and article id. Article ids used here are "2" for Akvarium and "9" for Kompost.
 */
package com.rendavan.praktiske

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rendavan.praktiske.model.FavoriteGroup
import com.rendavan.praktiske.model.ServiceBroker
import com.rendavan.praktiske.presentation.FavoritesOverviewFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.TabsContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    private val MainActivity.groups: ListView
        get() = tab<FavoritesOverviewFragment>().list(R.id.favorites)

    /**
     * Depth-first search of the view tree for the first EditText, returning null when there is
     * none; the add-group dialog's field is found this way without its id.
     */
    private fun View.editText(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it shows the adapter's current
     * data; clicks on it go through the listeners the adapter sets.
     */
    private fun ListView.row(position: Int): View = adapter.getView(position, null, this)

    private fun ListView.subTitles() = (0 until adapter.count).map { row(it).findViewById<TextView>(R.id.sub_title).text.toString() }

    /**
     * The click must land on the row's card view; idling lets the group screen open.
     */
    private fun ListView.openGroup(position: Int) {
        row(position).findViewById<View>(R.id.card).performClick()
        idle()
    }

    /**
     * Reads which drawable resource the favourite menu icon was created from, so the outline and
     * filled stars can be told apart.
     */
    private fun MainActivity.star() = shadowOf(shadowOf(this).optionsMenu.findItem(R.id.action_favorite).icon).createdFromResId

    /**
     * Opens the article, picks the first group in the selection list the star brings up, checks
     * the filled star there and on the article after one back, then goes back again to the
     * starting screen.
     */
    private fun MainActivity.toggleInFirstGroup(title: String) {
        openArticle(title)
        assertEquals(R.drawable.ic_star_outline, star())
        shadowOf(this).clickMenuItem(R.id.action_favorite)
        idle()
        val selection = screen!!.list(R.id.favorites)
        selection.tapRow(0)
        assertEquals(R.drawable.ic_star, shadowOf(selection.row(0).findViewById<ImageView>(R.id.favorite).drawable).createdFromResId)
        onBackPressed()
        idle()
        assertEquals(R.drawable.ic_star, star())
        onBackPressed()
        idle()
    }

    @Test
    fun anArticleToggledIntoAGroupShowsItsStarAndCountsThere() {
        val activity = launch()
        // The read-only group starts with the two favourites carried over on first start.
        assertEquals(listOf("2 artikler"), activity.groups.subTitles())
        activity.toggleInFirstGroup("Akvarium")
        assertEquals(listOf("3 artikler"), activity.groups.subTitles())
        assertTrue(ServiceBroker.getInstance().isArticleAsFavorite("2"))

        activity.groups.openGroup(0)
        // Row 2 is Akvarium, added after Hjertemassage and Kompost; pressing the star and choosing
        // group 0 again removes it.
        activity.screen!!.list(R.id.favorites).tapRow(2)
        shadowOf(activity).clickMenuItem(R.id.action_favorite)
        idle()
        activity.screen!!.list(R.id.favorites).tapRow(0)
        assertEquals(listOf("Hjertemassage", "Kompost"), ServiceBroker.getInstance().getFavorites("MY_FAVORITES").map { it.title })
    }

    @Test
    fun groupsAreMadeWithANameAndDeletedButNotTheReadOnlyOne() {
        val activity = launch()
        fun addGroup(name: String) {
            activity.tap(R.id.add_group)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's text field is found by searching its window's views.
            dialog.window!!.decorView.editText()!!.setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        addGroup("Hus og have")
        // A name of only spaces makes no group, which the count of 2 below confirms.
        addGroup("   ")
        val groups = activity.groups
        assertEquals(2, groups.adapter.count)
        assertEquals("Hus og have", groups.row(1).findViewById<TextView>(R.id.title).text)

        val readonly = groups.row(0)
        assertEquals("Mine favoritter", readonly.findViewById<TextView>(R.id.title).text)
        // Row 0 is the read-only group, so its delete button is hidden.
        assertEquals(View.GONE, readonly.findViewById<View>(R.id.delete).visibility)
        // Deleting takes effect at once, with no confirmation and no idle, as the count is checked
        // right after.
        groups.row(1).findViewById<View>(R.id.delete).performClick()
        assertEquals(1, groups.adapter.count)
    }

    @Test
    fun aGroupOpensItsArticlesAndIsSharedOrDeletedFromItsMenu() {
        val activity = launch()
        val broker = ServiceBroker.getInstance()
        broker.addFavoriteGroup("Hus og have")
        // Index 0 is the read-only group, so the group just added is at index 1.
        val group: FavoriteGroup = broker.favoriteGroups[1]
        broker.toggleFavorite(group.id, "2", "Akvarium")
        broker.toggleFavorite(group.id, "9", "Kompost")

        activity.groups.openGroup(1)
        assertEquals("Hus og have", activity.supportActionBar!!.title)
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Hus og have", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the group name, a blank line, then one article title per line in
        // group order.
        assertEquals("Hus og have\n\nAkvarium\nKompost", send.getStringExtra(Intent.EXTRA_TEXT))

        activity.screen!!.list(R.id.favorites).tapRow(1)
        assertEquals("Kompost", activity.supportActionBar!!.title)
        activity.onBackPressed()
        idle()
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        idle()
        // Deleting the group from its own menu returns to the tabs.
        assertTrue(activity.screen is TabsContainerFragment)
        assertEquals(1, broker.favoriteGroups.size)
    }

    @Test
    fun earlierFavouritesFillMyFavoritesOnTheFirstStartOnly() {
        launch()
        val broker = ServiceBroker.getInstance()
        assertEquals(listOf("Hjertemassage", "Kompost"), broker.getFavorites("MY_FAVORITES").map { it.title })
        // Toggling an article already in the group removes it.
        broker.toggleFavorite("MY_FAVORITES", "9", "Kompost")

        // A second start must not carry the earlier favourites over again, or Kompost would be
        // back.
        app.onCreate()
        launch()
        assertEquals(listOf("Hjertemassage"), broker.getFavorites("MY_FAVORITES").map { it.title })
    }
}
