/*
 * Runs a five-page onboarding pager with dot indicators, a Next button and a Skip button.
 * onViewCreated builds the pages, the adapter and all the listeners. Skip, and Next on the last
 * page, both end onboarding by calling the host's onSkipOnboarding. The action bar is hidden in
 * onResume and shown again in onStop, so the two calls pair up across each visible period. The
 * host activity must implement the listener, or attaching throws.
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FragmentOnboardingBinding

/**
 * Shows the onboarding pages.
 */
class OnboardingContainerFragment : BaseFragment() {

    private lateinit var binding: FragmentOnboardingBinding
    private lateinit var customPagerAdapter: FragmentPagerAdapter
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pageFragments = ArrayList<OnboardingPageFragment>()

        pageFragments.add(OnboardingPageFragment(R.string.onboarding_title_welcome, R.string.onboarding_description_welcome, R.drawable.ic_onboarding_welcome))
        pageFragments.add(OnboardingPageFragment(R.string.onboarding_title_favorites, R.string.onboarding_description_favorites, R.drawable.ic_onboarding_favorites))
        pageFragments.add(OnboardingPageFragment(R.string.onboarding_title_notes, R.string.onboarding_description_notes, R.drawable.ic_onboarding_notes))
        pageFragments.add(OnboardingPageFragment(R.string.onboarding_title_share, R.string.onboarding_description_share, R.drawable.ic_onboarding_share))
        pageFragments.add(OnboardingPageFragment(R.string.onboarding_title_sound, R.string.onboarding_description_sound, R.drawable.ic_onboarding_sound))

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        customPagerAdapter = FragmentPagerAdapter(childFragmentManager, pageFragments)
        // The pager keeps up to three pages alive on each side of the current one, so from the
        // middle page all five pages stay alive.
        binding.viewpager.offscreenPageLimit = 3
        binding.viewpager.adapter = customPagerAdapter

        binding.buttonSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mListener != null) {
                    mListener!!.onSkipOnboarding()
                }
            }
        })

        binding.buttonNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With five pages, currentItem 4 gives 5 == 5, so Next finishes onboarding instead
                // of advancing.
                val lastPosition = pageFragments.size == binding.viewpager.currentItem + 1
                if (lastPosition) {
                    if (mListener != null) {
                        mListener!!.onSkipOnboarding()
                    }
                } else {
                    binding.viewpager.currentItem = binding.viewpager.currentItem + 1
                }
            }
        })

        binding.viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The check reads currentItem rather than the position argument; the label becomes
                // the start text only on the last page.
                val lastPosition = pageFragments.size == binding.viewpager.currentItem + 1
                if (lastPosition) {
                    binding.buttonNext.text = getString(R.string.button_onboarding_start)
                } else {
                    binding.buttonNext.text = getString(R.string.button_onboarding_next)
                }
            }
        })

        val tabLayout: TabLayout = view.findViewById(R.id.sliding_dots)
        // With autoRefresh set to true, one dot tab is created per adapter page, and the dots stay
        // in sync if the adapter changes.
        tabLayout.setupWithViewPager(binding.viewpager, true)
    }

    override fun onResume() {
        super.onResume()
        // Hide the action bar while the onboarding is shown
        (activity as AppCompatActivity).supportActionBar!!.hide()
    }

    /**
     * To be implemented by your client side!
     */
    interface OnFragmentInteractionListener {
        fun onSkipOnboarding()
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

    override fun onStop() {
        super.onStop()
        // Show the action bar again
        (activity as AppCompatActivity).supportActionBar!!.show()
    }
}
