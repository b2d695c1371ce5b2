/*
 * Every binding below derives from LayoutBinding, which keeps ViewDataBinding's binding machinery
 * idle, and looks its views up once, in its property initializers, while it is being constructed.
 * DataBinderMapperImpl builds the binding that matches the inflated layout, so a layout that lacks
 * one of the expected ids fails at inflation instead of at first use. The item bindings add a
 * static inflate for adapter rows, which goes through DataBindingUtil and so through that mapper.
 */
package com.rendavan.praktiske.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.rendavan.praktiske.R
import com.rendavan.praktiske.presentation.components.ArticleWebView
import com.rendavan.praktiske.presentation.components.FabExpanded

/*
 * Written by hand for the Android build's data binding compiler, which generates one binding per
 * layout. The layouts bind no variables, so a binding only holds the views that the code reads,
 * found by their ids.
 */

abstract class LayoutBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    /**
     * The superclass is given zero observable local fields, and this answers false for any field
     * change, since no layout expression depends on one.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    /**
     * Returning false tells a caller of setVariable that the layout has no variable of that id,
     * whatever value is passed.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
    /**
     * With nothing bound, running or invalidating the bindings does nothing, and
     * hasPendingBindings reports none, so executePendingBindings finds no work.
     */
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false

    /**
     * Looks the id up under the root view and returns it typed as the property it is assigned to.
     * A missing id throws IllegalArgumentException from requireNotNull, and a view of another
     * class throws ClassCastException at that assignment, both while the binding is being
     * constructed.
     */
    protected fun <T : View> find(id: Int): T = requireNotNull(root.findViewById(id))
}

/**
 * Nine views of the fab_expanded layout, each required and each looked up when the binding is
 * built.
 */
class FabExpandedBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val fabAdd: FloatingActionButton = find(R.id.fabAdd)
    val fabBadge: View = find(R.id.fabBadge)
    val notesBadge: View = find(R.id.notesBadge)
    val readoutWrap: LinearLayout = find(R.id.readoutWrap)
    val notesWrap: LinearLayout = find(R.id.notesWrap)
    val shareWrap: LinearLayout = find(R.id.shareWrap)
    val fabReadOut: FloatingActionButton = find(R.id.fabReadOut)
    val fabNotes: FloatingActionButton = find(R.id.fabNotes)
    val fabShare: FloatingActionButton = find(R.id.fabShare)
}

/**
 * The article screen: the web view the article is loaded into, the FabExpanded view and two text
 * views.
 */
class FragmentContentBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val webview: ArticleWebView = find(R.id.webview)
    val fabExpanded: FabExpanded = find(R.id.fabExpanded)
    val infoTopText: TextView = find(R.id.info_top_text)
    val viewOnboarding: TextView = find(R.id.view_onboarding)
}

class FragmentAlphabeticListBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val list: ListView = find(R.id.list)
}

/**
 * Holds no views; it only gives adapters a typed way to inflate list_item through DataBindingUtil,
 * which returns a ListItemBinding by way of DataBinderMapperImpl.
 */
class ListItemBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ListItemBinding =
                DataBindingUtil.inflate(inflater, R.layout.list_item, parent, attachToParent)
    }
}

class FragmentTabsBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val tabLayout: TabLayout = find(R.id.tab_layout)
    val viewpager: ViewPager = find(R.id.viewpager)
}

class FragmentOnboardingBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    /**
     * The onboarding pager shares the id viewpager with the tabs layout, but find searches only
     * under this binding's root, so the two never clash.
     */
    val viewpager: ViewPager = find(R.id.viewpager)
    val buttonSkip: Button = find(R.id.button_skip)
    val buttonNext: Button = find(R.id.button_next)
}

class FragmentOnboardingPageBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val image: ImageView = find(R.id.image)
    val title: TextView = find(R.id.title)
    val description: TextView = find(R.id.description)
}

/**
 * The two group list layouts and the favorites list all use the id favorites for their list, which
 * lets MainActivity find whichever of them is on screen with one lookup.
 */
class FragmentFavoriteGroupListBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val favorites: ListView = find(R.id.favorites)
    val addGroup: Button = find(R.id.add_group)
}

class FavoriteGroupItemBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val card: CardView = find(R.id.card)
    val title: TextView = find(R.id.title)
    val subTitle: TextView = find(R.id.sub_title)
    val delete: Button = find(R.id.delete)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FavoriteGroupItemBinding =
                DataBindingUtil.inflate(inflater, R.layout.favorite_group_item, parent, attachToParent)
    }
}

class FragmentFavoriteGroupSelectionListBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val favorites: ListView = find(R.id.favorites)
    val addGroup: Button = find(R.id.add_group)
}

class FavoriteGroupSelectionItemBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val title: TextView = find(R.id.title)
    val favorite: ImageView = find(R.id.favorite)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FavoriteGroupSelectionItemBinding =
                DataBindingUtil.inflate(inflater, R.layout.favorite_group_selection_item, parent, attachToParent)
    }
}

class FragmentFavoritesListBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val favorites: ListView = find(R.id.favorites)
}

class FavoriteListItemBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val title: TextView = find(R.id.title)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FavoriteListItemBinding =
                DataBindingUtil.inflate(inflater, R.layout.favorite_list_item, parent, attachToParent)
    }
}

class FragmentNotesBinding(component: DataBindingComponent?, root: View) : LayoutBinding(component, root) {
    val note: EditText = find(R.id.note)
    val addPhoto: Button = find(R.id.add_photo)
    val photos: LinearLayout = find(R.id.photos)
}
