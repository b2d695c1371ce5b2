/*
 * Shows the favorite groups from ServiceBroker with a star on each row that tells whether one
 * article is already in that group, and passes row taps to the host as toggle requests for that
 * article. The article's id and title come from the Bundle built by getBundle and are read in
 * onCreate, before onCreateView builds the rows. The fragment does not change the groups itself;
 * the host implementing OnFragmentInteractionListener handles toggling and group creation.
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.databinding.DataBindingUtil

import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FavoriteGroupSelectionItemBinding
import com.rendavan.praktiske.databinding.FragmentFavoriteGroupSelectionListBinding
import com.rendavan.praktiske.model.FavoriteGroup
import com.rendavan.praktiske.model.ServiceBroker

class FavoritesOverviewSelectionFragment : BaseFragment() {
    private lateinit var binding: FragmentFavoriteGroupSelectionListBinding
    private lateinit var mListener: OnFragmentInteractionListener
    private lateinit var mArticleId: String
    private lateinit var mArticleTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // When arguments or a key are missing, toString on the null gives the text "null", so
            // both lateinit fields are still set before getView reads them.
            mArticleId = arguments?.getString(KEY_ARTICLE_ID).toString()
            mArticleTitle = arguments?.getString(KEY_ARTICLE_TITLE).toString()
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_favorite_group_selection_list, container, false)
        updateFavoritesList()

        binding.addGroup.setOnClickListener {
            this.mListener.onFavoriteGroupCreate()
        }
        return binding.root
    }

    private fun updateFavoritesList() {
        // Posted so the adapter is set after onCreateView returns; if there is no context at that
        // point, the adapter becomes null.
        mHandler.post {
            binding.favorites.adapter = context?.let { FavoritesAdapter(it) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // A host without the interface fails here when attached rather than at its first tap.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    inner class FavoritesAdapter(context: Context) : BaseAdapter() {

        private val mInflator = LayoutInflater.from(context)

        override fun getCount(): Int {
            return ServiceBroker.getInstance().favoriteGroups.size
        }

        override fun getItem(position: Int): Any {
            return ServiceBroker.getInstance().favoriteGroups[position]
        }

        override fun getItemId(position: Int): Long {
            // The position doubles as the id.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val group = getItem(position) as FavoriteGroup
            val binding = FavoriteGroupSelectionItemBinding.inflate(mInflator, parent, false)
            // Readonly groups show a fixed string resource instead of their own title.
            val title = if (group.readonly) {
                resources.getText(R.string.favorites_my_favorites)
            } else {
                group.title
            }

            binding.title.text = title

            // Readonly rows get the grey background and the others white; every row is newly
            // inflated, so the color is set on each call.
            if (group.readonly) {
                binding.root.setBackgroundColor(resources.getColor(R.color.colorFavoriteReadonlyBackgroundGrey))
            } else {
                binding.root.setBackgroundColor(resources.getColor(R.color.white))
            }

            // A filled star means the group already holds mArticleId; otherwise the outline is
            // shown.
            if (group.isArticleInGroup(mArticleId)) {
                binding.favorite.setImageResource(R.drawable.ic_star)
            } else {
                binding.favorite.setImageResource(R.drawable.ic_star_outline)
            }

            binding.root.setOnClickListener {
                // The row only reports the tap to the host; this adapter does not call
                // notifyDataSetChanged, so the star is not redrawn here.
                mListener.onFavoriteGroupToggles(group.id, mArticleId, mArticleTitle)
            }

            return binding.root
        }
    }

    interface OnFragmentInteractionListener {
        fun onFavoriteGroupToggles(groupId: String, articleId: String, title: String)
        fun onFavoriteGroupCreate()
    }

    companion object {
        private const val KEY_ARTICLE_ID = "KEY_ARTICLE_ID"
        private const val KEY_ARTICLE_TITLE = "KEY_ARTICLE_TITLE"

        /**
         * Builds the fragment arguments under the same keys that onCreate reads.
         */
        @JvmStatic
        fun getBundle(id: String, title: String): Bundle  = Bundle().apply {
            putString(KEY_ARTICLE_ID, id)
            putString(KEY_ARTICLE_TITLE, title)
        }
    }
}
