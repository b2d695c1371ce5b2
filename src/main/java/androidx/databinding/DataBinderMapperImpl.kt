package androidx.databinding

import android.view.View
import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.*

/**
 * Written by hand for the Android build's data binding compiler, which generates it: maps each of
 * the app's layouts to its binding. DataBindingUtil creates it by name.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    // Returns null for any layout not listed, so that layout gets no binding. A new layout that
    // needs a binding needs its own branch here.
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? {
        return when (layoutId) {
            R.layout.fab_expanded -> FabExpandedBinding(component, view)
            R.layout.favorite_group_item -> FavoriteGroupItemBinding(component, view)
            R.layout.favorite_group_selection_item -> FavoriteGroupSelectionItemBinding(component, view)
            R.layout.favorite_list_item -> FavoriteListItemBinding(component, view)
            R.layout.fragment_alphabetic_list -> FragmentAlphabeticListBinding(component, view)
            R.layout.fragment_content -> FragmentContentBinding(component, view)
            R.layout.fragment_favorite_group_list -> FragmentFavoriteGroupListBinding(component, view)
            R.layout.fragment_favorite_group_selection_list -> FragmentFavoriteGroupSelectionListBinding(component, view)
            R.layout.fragment_favorites_list -> FragmentFavoritesListBinding(component, view)
            R.layout.fragment_notes -> FragmentNotesBinding(component, view)
            R.layout.fragment_onboarding -> FragmentOnboardingBinding(component, view)
            R.layout.fragment_onboarding_page -> FragmentOnboardingPageBinding(component, view)
            R.layout.fragment_tabs -> FragmentTabsBinding(component, view)
            R.layout.list_item -> ListItemBinding(component, view)
            else -> null
        }
    }

    // Every layout has one root view, so a binding never spans several views.
    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? {
        // Only a single view is bound, as the layout's root. Any other count of views gets no
        // binding.
        return if (views.size == 1) getDataBinder(component, views[0], layoutId) else null
    }

    // The layouts carry no binding tags.
    override fun getLayoutId(tag: String?): Int = 0

    // The layouts bind no variables.
    override fun convertBrIdToString(localId: Int): String? = null
}
