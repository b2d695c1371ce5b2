/*
 * Lists the favorites in one favorite group and passes row taps, group deletion and sharing to the
 * host activity. The group id arrives in arguments built by getBundle and is read in onCreate. The
 * adapter then uses that id to fetch favorites from ServiceBroker on every count and item lookup.
 * onAttach requires the host to implement OnFragmentInteractionListener, and the options menu
 * appears only for groups that are not read-only.
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.databinding.DataBindingUtil

import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FavoriteListItemBinding
import com.rendavan.praktiske.databinding.FragmentFavoritesListBinding
import com.rendavan.praktiske.model.Favorite
import com.rendavan.praktiske.model.ServiceBroker

class FavoritesFragment: BaseFragment() {
    private lateinit var mFavoriteGroupId: String
    internal lateinit var mListener: OnFragmentInteractionListener
    private lateinit var binding: FragmentFavoritesListBinding

    companion object {
        private const val KEY_FAVORITE_GROUP_ID = "KEY_FAVORITE_GROUP_ID"
        private const val KEY_FAVORITES_GROUP_TITLE = "KEY_FAVORITES_GROUP_TITLE"

        /**
         * Builds the arguments this fragment expects; the title is stored, but this class reads
         * only the id.
         */
        @JvmStatic
        fun getBundle(id: String?, title:String?): Bundle {
            val bundle = Bundle()
            bundle.putString(KEY_FAVORITE_GROUP_ID, id)
            bundle.putString(KEY_FAVORITES_GROUP_TITLE, title)
            return bundle
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without arguments, the thrown exception is swallowed and mFavoriteGroupId stays unset,
        // so the read in setHasOptionsMenu then throws; the fragment must be created with
        // getBundle arguments.
        try {
            if (args != null) {
                // If the key is missing, getString gives null and toString turns it into the text
                // "null", which then serves as the group id.
                mFavoriteGroupId = args.getString(KEY_FAVORITE_GROUP_ID).toString()
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {}
        // The delete and share items are offered only when the group is writable.
        setHasOptionsMenu(!ServiceBroker.getInstance().getFavoriteGroup(mFavoriteGroupId).readonly)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_favorites_list, container, false)
        updateFavoritesList()
        return binding.root
    }

    /**
     * Sets the adapter inside a runnable posted to mHandler; if the fragment has no context when
     * the runnable runs, the adapter is set to null.
     */
    private fun updateFavoritesList() {
        mHandler.post(object: Runnable {
            override fun run() {
                binding.favorites.adapter = context?.let {FavoritesAdapter(it)}
            }

        })
    }


    /**
     * Queries ServiceBroker on every getCount and getItem call instead of caching, so changes to
     * the group show on the next redraw; each row inflates a fresh binding.
     */
    inner class FavoritesAdapter(context: Context) : BaseAdapter() {
        private val mInflator = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val favoriteForRow = getItem(position) as Favorite
            val binding = FavoriteListItemBinding.inflate(mInflator, parent,false)
            binding.title.text = favoriteForRow.title
            val view = binding.root
            view.setOnClickListener {
                // A tap reports the favorite's id and title to the host, which decides what to
                // open.
                mListener.onArticlePickedFromFavorites(favoriteForRow.id, favoriteForRow.title.toString())
            }
            return view
        }

        override fun getItem(position: Int): Any {
            return ServiceBroker.getInstance().getFavorites(mFavoriteGroupId)[position]
        }

        /**
         * The row position serves as the item id, so ids are not stable when the list changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return ServiceBroker.getInstance().getFavorites(mFavoriteGroupId).size
        }

    }

    /**
     * The host activity must implement the interaction interface, otherwise attaching fails at
     * once with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    interface OnFragmentInteractionListener {
        fun onArticlePickedFromFavorites(id:String?, title:String)
        fun onFavoriteGroupDelete(groupId: String)
        fun onFavoriteGroupShared(favoriteGroupId: String)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.favorites_menu, menu)
    }

    /**
     * The delete and share items are handed to the host and return true; every other item is left
     * to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete -> {
                mListener.onFavoriteGroupDelete(mFavoriteGroupId)
                true
            }
            R.id.action_share -> {
                mListener.onFavoriteGroupShared(mFavoriteGroupId)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
