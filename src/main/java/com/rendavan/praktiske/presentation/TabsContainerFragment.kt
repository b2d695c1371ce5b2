/*
 * Hosts the tabbed pager, gives each tab a custom label whose text is bold only while its tab is
 * selected, and sends options-menu choices to the host activity. onAttach requires the host to
 * implement OnFragmentInteractionListener. onViewCreated builds the adapter, links the TabLayout
 * to the ViewPager, then replaces each tab's view with the adapter's label view. The typeface
 * listener is registered before the first tab is selected, so the starting tab is shown in bold.
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.databinding.DataBindingUtil

import com.google.android.material.tabs.TabLayout
import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FragmentTabsBinding

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [TabsContainerFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [TabsContainerFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TabsContainerFragment : BaseFragment() {
    private lateinit var binding: FragmentTabsBinding
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * This stays null if the fragment has no context when onViewCreated runs. In that case the !!
     * in the tab loop throws.
     */
    private var customPagerAdapter: TabPagerAdapter?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_tabs, container, false)
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        customPagerAdapter = context?.let { TabPagerAdapter(it, childFragmentManager) }

        // At most four pages exist, so keeping three on each side of the current page keeps every
        // page alive.
        binding.viewpager.offscreenPageLimit = 3
        binding.viewpager.adapter = customPagerAdapter
        val tabLayout = binding.tabLayout
        tabLayout.setupWithViewPager(binding.viewpager)


        // This must come after setupWithViewPager, because that call creates the tabs that get the
        // custom views.
        for (i in 0 until binding.tabLayout.tabCount) {
            val tab = binding.tabLayout.getTabAt(i)
            tab?.customView = customPagerAdapter!!.getTabView(i)
        }

        binding.tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The first child of the TabLayout is taken as the strip that holds the tab views
                // in position order. That strip contains the custom view with the tab_text id.
                val viewGroup: ViewGroup = binding.tabLayout.getChildAt(0) as ViewGroup
                val tabView: ViewGroup = viewGroup.getChildAt(tab.position) as ViewGroup
                val textView: TextView = tabView.findViewById(R.id.tab_text)
                textView.setTypeface(textView.typeface, Typeface.BOLD)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val viewGroup: ViewGroup = binding.tabLayout.getChildAt(0) as ViewGroup
                val tabView: ViewGroup = viewGroup.getChildAt(tab.position) as ViewGroup
                val textView : TextView= tabView.findViewById(R.id.tab_text)
                // Setting Typeface.DEFAULT drops the bold style along with any other typeface on
                // the label.
                textView.typeface = Typeface.DEFAULT

            }

            // If tab 0 is already selected, the selectTab call below reports a reselection. This
            // branch therefore bolds as well, so the first tab still ends up bold.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val viewGroup: ViewGroup = binding.tabLayout.getChildAt(0) as ViewGroup
                val tabView: ViewGroup = viewGroup.getChildAt(tab.position) as ViewGroup
                val textView: TextView = tabView.findViewById(R.id.tab_text)
                textView.setTypeface(textView.typeface, Typeface.BOLD)
            }
        })
        
        binding.tabLayout.selectTab(binding.tabLayout.getTabAt(0))


    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * The host is checked here, so a host that does not implement the listener fails at attach
     * time rather than on a menu tap.
     */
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
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main_menu, menu)
        // MenuBuilder is the concrete menu class of AppCompat. Turning on optional icons lets
        // menu_menu items show their icons in the overflow list.
        if (menu is MenuBuilder){
            menu.setOptionalIconsVisible(true)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // mListener is non-null only between onAttach and onDetach. The item id is forwarded, and
        // the result of super is still returned.
        mListener!!.onActionSelected(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onActionSelected(actionId: Int)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment TabsContainerFragment.
         */
        fun newInstance() =
            TabsContainerFragment().apply {
                arguments = Bundle()
            }
    }
}
