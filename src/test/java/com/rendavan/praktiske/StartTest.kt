/*
 * Checks under Robolectric that the app's first start shows the onboarding and that, once it is
 * skipped, a second start opens the tabs with the alphabetic list.
 */
package com.rendavan.praktiske

import com.rendavan.praktiske.presentation.AlphabeticListFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.OnboardingContainerFragment
import com.rendavan.praktiske.presentation.TabsContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartShowsTheOnboardingAndTheNextStartTheTabsWithTheArticles() {
        assertTrue(app is EncyclopediaAppContext)
        // The manifest's launcher entry must name MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val first = launch(onboarding = true)
        assertTrue(first.screen is OnboardingContainerFragment)
        // The skip must outlast this start, since the second start below expects the tabs instead
        // of the onboarding.
        first.tap(R.id.button_skip)

        val second = launch(onboarding = true)
        assertTrue(second.screen is TabsContainerFragment)
        assertEquals(13, second.tab<AlphabeticListFragment>().list().adapter.count)
        assertEquals("Praktiske Opslag", second.supportActionBar!!.title)
    }
}
