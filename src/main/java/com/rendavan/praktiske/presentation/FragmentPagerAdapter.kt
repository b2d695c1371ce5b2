/*
 * Serves a pager from the fragment and title lists given at construction, which init appends into
 * internal lists. Positions index both lists in parallel, and an empty title list yields an empty
 * title for every page.
 */
package com.rendavan.praktiske.presentation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Implementation of [androidx.fragment.app.FragmentStatePagerAdapter] for use with a [androidx.viewpager.widget.ViewPager].
 * It provides flexibility to set its titles by adding them to a constructor.
 */
open class FragmentPagerAdapter : FragmentStatePagerAdapter {

    private val mTitles = mutableListOf<String>()
    private val mFragments = mutableListOf<Fragment>()

    constructor(fragmentManager: FragmentManager?) : super(fragmentManager!!)

    constructor(fragmentManager: FragmentManager, fragments: List<Fragment>) : this(fragmentManager) {
        // With no titles, getPageTitle returns "" for each page.
        this.init(listOf(), fragments)
    }

    constructor(fragmentManager: FragmentManager, titles: List<String>, fragments: List<Fragment>) : this(fragmentManager) {
        this.init(titles, fragments)
    }

    protected fun init(titles: List<String>, fragments: List<Fragment>) {
        mTitles.addAll(titles)
        // addAll appends, so a further init call from a subclass extends the pages rather than
        // replacing them.
        mFragments.addAll(fragments)
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getCount() = mFragments.size

    override fun getPageTitle(position: Int): CharSequence? {
        return if (mTitles.size == 0) "" else mTitles[position]
    }
}
