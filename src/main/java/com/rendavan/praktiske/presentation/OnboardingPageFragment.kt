package com.rendavan.praktiske.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FragmentOnboardingPageBinding

/**
 * One page of the onboarding: a title, a text and an image. They are kept in the arguments, so
 * the page can be recreated through the constructor without arguments.
 */
class OnboardingPageFragment() : BaseFragment() {

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        private const val KEY_IMAGE = "KEY_IMAGE"
    }

    /**
     * The resource ids go into the arguments, which survive recreation through the no-argument
     * constructor.
     */
    constructor(titleRes: Int, descriptionRes: Int, imageRes: Int) : this() {
        val bundle = Bundle()
        bundle.putInt(KEY_TITLE, titleRes)
        bundle.putInt(KEY_DESCRIPTION, descriptionRes)
        bundle.putInt(KEY_IMAGE, imageRes)
        arguments = bundle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: FragmentOnboardingPageBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding_page, container, false)
        // Throws unless the page was made through the three-id constructor.
        val args = arguments!!
        // setText with an Int takes a string resource id, not a number.
        binding.title.setText(args.getInt(KEY_TITLE))
        binding.description.setText(args.getInt(KEY_DESCRIPTION))
        binding.image.setImageResource(args.getInt(KEY_IMAGE))
        return binding.root
    }
}
