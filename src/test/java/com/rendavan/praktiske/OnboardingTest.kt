/*
 * Checks the onboarding pager, which hides the action bar while shown. Next moves one page at a
 * time over five pages and turns into Start on the last, which leaves for the tabs and stores that
 * onboarding is done; opened again from the about page, skipping returns to that page.
 */
package com.rendavan.praktiske

import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.OnboardingContainerFragment
import com.rendavan.praktiske.presentation.TabsContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun nextWalksThroughFivePagesAndStartEndsItForGood() {
        val activity = launch(onboarding = true)
        assertFalse(activity.supportActionBar!!.isShowing)
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        val next = activity.findViewById<Button>(R.id.button_next)
        // Four taps move from page 0 to page 4, the fifth and last page.
        repeat(4) { activity.tap(R.id.button_next) }

        assertEquals(4, pager.currentItem)
        assertEquals("Start", next.text)
        // The fifth page's fragment is taken from the adapter to read its title.
        val lastPage = (pager.adapter as androidx.fragment.app.FragmentStatePagerAdapter).getItem(4).view!!
        assertEquals("Oplæsning", lastPage.findViewById<TextView>(R.id.title).text)
        // Start on the last page ends onboarding, shows the action bar again and clears the flag
        // so later starts skip it.
        activity.tap(R.id.button_next)

        assertTrue(activity.screen is TabsContainerFragment)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertFalse(PersistenceManager.instance.showOnboarding())
    }

    @Test
    fun theOnboardingOpenedFromTheAboutPageGoesBackThere() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        idle()
        activity.tap(R.id.view_onboarding)
        assertTrue(activity.screen is OnboardingContainerFragment)

        // Skip returns to where onboarding was opened from, here the about page.
        activity.tap(R.id.button_skip)
        assertTrue(activity.screen is ArticleFragment)
        assertEquals("Om Praktiske Opslag", activity.supportActionBar!!.title)
    }
}
