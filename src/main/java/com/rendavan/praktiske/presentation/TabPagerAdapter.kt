/*
 * Builds the pages and titles for a tabbed pager and inflates a custom view for each tab label.
 * The constructor fills a title list and a fragment list in the same order: the alphabetic list
 * always comes first, then illustrations and videos if their build flags are on, and favorites
 * always comes last. Both lists then go to init().
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.rendavan.praktiske.BuildConfig
import com.rendavan.praktiske.R

import java.util.ArrayList

class TabPagerAdapter(var mContext: Context , fragmentManager: FragmentManager?):
    FragmentPagerAdapter(fragmentManager){
        /**
         * Titles share their indices with the fragments list, so getTabView(position) shows the
         * label of the page at that position. There are two to four entries, depending on the
         * build flags.
         */
        var tabTitles: MutableList<String> = ArrayList()
        init {
            val fragments: MutableList<Fragment> = ArrayList()

            run {
                tabTitles.add(mContext.getString(R.string.tab_title_alphabetic))
                fragments.add(AlphabeticListFragment.newInstance())
            }

            // With illustrations on and videos off, the titles are alphabetic, illustrations and
            // favorites, so position 2 is favorites.
            if(BuildConfig.DISPLAY_ILLUSTRATIONS){
                tabTitles.add(mContext.getString(R.string.tab_title_illustrations))
                fragments.add(IllustrationsListFragment.newInstance())
            }


            if(BuildConfig.DISPLAY_VIDEOS) {
                tabTitles.add(mContext.getString(R.string.tab_title_videos))
                fragments.add(VideosListFragment.newInstance())
            }


            tabTitles.add(mContext.getString(R.string.tab_title_favorites))
            fragments.add(FavoritesOverviewFragment())

            init(tabTitles, fragments)
        }


    /**
     * Each call inflates a new view with no parent. A position outside 0 until tabTitles.size
     * throws.
     */
    fun getTabView(position: Int): View {
        val v: View =
            LayoutInflater.from(mContext).inflate(R.layout.tab_view, null)
        val tv: TextView = v.findViewById(R.id.tab_text)
        tv.text = tabTitles[position]
        return v
    }
}
