package com.rendavan.praktiske

import com.rendavan.praktiske.presentation.AlphabeticListFragment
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
        val first = launch(onboarding = true)
        assertTrue(first.screen is OnboardingContainerFragment)
        first.tap(R.id.button_skip)

        val second = launch(onboarding = true)
        val tabs = second.screen as TabsContainerFragment
        val alphabetic = tabs.childFragmentManager.fragments.first { it is AlphabeticListFragment }
        assertEquals(13, alphabetic.list().adapter.count)
        assertEquals("Praktiske Opslag", second.supportActionBar!!.title)
    }
}
