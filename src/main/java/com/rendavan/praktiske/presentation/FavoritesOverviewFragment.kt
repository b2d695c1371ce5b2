/*
 * Shows the favorite groups held by ServiceBroker as a list of cards, lets the user delete groups
 * that are not readonly, and passes group taps and requests for a new group to the hosting
 * context. onAttach stores that context as the listener, and it runs before onCreateView, so the
 * click handlers set up there can use mListener. The adapter reads ServiceBroker on every call, so
 * after a delete, notifyDataSetChanged is enough for the list to show the current groups.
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
import com.rendavan.praktiske.databinding.FavoriteGroupItemBinding
import com.rendavan.praktiske.databinding.FragmentFavoriteGroupListBinding
import com.rendavan.praktiske.model.FavoriteGroup
import com.rendavan.praktiske.model.ServiceBroker

class FavoritesOverviewFragment : BaseFragment() {
    private lateinit var binding: FragmentFavoriteGroupListBinding
    private lateinit var mListener: OnFragmentInteractionListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it to the container; the returned root is
        // attached by the fragment machinery.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_favorite_group_list, container, false)
        updateFavoritesList()
        binding.addGroup.setOnClickListener {
            this.mListener.onFavoriteGroupCreate()
        }
        return binding.root
    }

    private fun updateFavoritesList() {
        // The adapter is set in a posted task, so it runs after onCreateView returns; if the
        // fragment has no context by then, context?.let yields null and the list gets no adapter.
        mHandler.post {
            binding.favorites.adapter = context?.let { FavoritesAdapter(it) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // A host that lacks the interface fails here at attach time rather than at its first
            // click.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    inner class FavoritesAdapter(context: Context): BaseAdapter() {

        private val mInflator = LayoutInflater.from(context)

        override fun getCount(): Int {
            return ServiceBroker.getInstance().favoriteGroups.size
        }

        override fun getItem(position: Int): Any {
            return ServiceBroker.getInstance().favoriteGroups[position]
        }

        /**
         * Ids are just positions, so after a deletion the same group can have a different id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val group = getItem(position) as FavoriteGroup
            val binding = FavoriteGroupItemBinding.inflate(mInflator, parent, false)
            // Readonly groups show a fixed string resource in place of their own title.
            val title = if (group.readonly) {
                resources.getText(R.string.favorites_my_favorites)
            } else {
                group.title
            }

            binding.title.text = title
            // The favorites count is the format argument, so a group with 3 favorites passes 3
            // into the sub-title string.
            binding.subTitle.text = resources.getString(R.string.favorite_group_list_sub_title, group.favorites.size)

            // Readonly groups are greyed out and cannot be deleted
            if (group.readonly) {
                binding.delete.visibility = View.GONE
                binding.card.setCardBackgroundColor(resources.getColor(R.color.colorFavoriteReadonlyBackgroundGrey))
            } else {
                binding.delete.visibility = View.VISIBLE
                binding.card.setCardBackgroundColor(resources.getColor(R.color.white))

                binding.delete.setOnClickListener {
                    // Removal is by group id; notifyDataSetChanged then makes the list call
                    // getCount again, so 4 groups become 3 rows.
                    ServiceBroker.getInstance().removeFavoriteGroup(group.id)
                    notifyDataSetChanged()
                }
            }

            binding.card.setOnClickListener {
                // The listener receives group.title, not the label shown, and these differ for
                // readonly groups.
                mListener.onFavoriteGroupClicked(group.id, group.title)
            }

            return binding.root
        }

    }

    interface OnFragmentInteractionListener {
        fun onFavoriteGroupClicked(groupId: String, title: String)
        fun onFavoriteGroupCreate()
    }
}
