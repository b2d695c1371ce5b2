/*
 * Shows a scrollable list of articles with an alphabetic sidebar that jumps to the first article
 * of each letter. In onResume the fragment registers with ServiceBroker, and its initialized()
 * callback runs updateUi. updateUi builds mapIndex, which maps each letter to the first position
 * where it appears, then fills the sidebar from it and installs an adapter over the subclass's
 * articles. The adapter and the sidebar touch listener both read mapIndex: the adapter uses it to
 * decide which rows show a section header, and the sidebar uses it to scroll the list. Clicks on
 * rows go to the host activity, which must implement OnFragmentInteractionListener.
 */
package com.rendavan.praktiske.presentation

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FragmentAlphabeticListBinding
import com.rendavan.praktiske.databinding.ListItemBinding
import com.rendavan.praktiske.model.Article
import com.rendavan.praktiske.model.ServiceBroker

abstract class GenericArticleListFragment : BaseFragment(), ServiceBroker.InitCallback {

    private lateinit var mRootView: View
    private lateinit var binding: FragmentAlphabeticListBinding
    /**
     * Keys keep the order in which letters first appear in articles, and that order is the sidebar
     * order; for example, first letters A, A, B give {A=0, B=2}.
     */
    var mapIndex = LinkedHashMap<String, Int>()

    var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_alphabetic_list,
                container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRootView = view
    }

    override fun onResume() {
        super.onResume()

        // initialized() may arrive only after this registration, so updateUi depends on mRootView
        // and binding having been set earlier in onCreateView and onViewCreated.
        ServiceBroker.getInstance().registerForInitCallback(this)
    }

    override fun initialized() {
        updateUi()
    }

    /**
     * Creates the index and clickable list of articles.
     */
    fun updateUi() {
        // Building the rows needs context, resources and layoutInflater, which are only usable
        // while the fragment is attached.
        if (!isAdded) return

        createIndex()
        displayIndex(mRootView)

        binding.list.adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return articles.size
            }

            override fun getItem(position: Int): Any {
                return articles[position]
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val article = getItem(position) as Article

                val view: View
                val binding: ListItemBinding

                // A recycled row gets its binding back from the tag set below; without that tag,
                // the cast here would fail.
                if (convertView == null) {
                    binding = ListItemBinding.inflate(inflater, parent, false)
                    view = binding.root
                } else {
                    view = convertView
                    binding = convertView.tag as ListItemBinding
                }

                view.tag = binding

                // render the title
                renderArticle(article, view)

                // handle clicks
                view.setOnClickListener {
                    mListener?.onArticlePickedFromList(article.id, article.title)
                }

                // The section header shows only on the row that holds the stored first position
                // for its letter. With {A=0, B=2}, row 1 hides its header and row 2 shows "B".
                // INVISIBLE rather than GONE keeps the header's space, so all rows stay aligned.
                val sectionTitle = article.firstLetter
                if (sectionTitle != null) {
                    val index = mapIndex[sectionTitle]
                    if (index == null || index != position) {
                        view.findViewById<TextView>(R.id.section_index)?.visibility = View.INVISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.section_index)?.visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.section_index).text = sectionTitle
                    }
                }

                return view
            }
        }
    }

    /**
     * Greys out the first occurrence of "illustration" in the title and sets it in sans-serif. For
     * "Knot illustration" the span covers characters 5 to 17.
     */
    fun renderArticle(article: Article, view: View) {
        val spannable = SpannableString(article.title)
        val index = article.title.indexOf("illustration")

        if (index >= 0) {
            val c = context ?: return
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(c, R.color.colorDividerGrey)), index, index + "illustration".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(TypefaceSpan("sans-serif"), index, index + "illustration".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            view.findViewById<TextView>(R.id.list_item_text).setText(spannable, TextView.BufferType.SPANNABLE)
        } else {
            view.findViewById<TextView>(R.id.list_item_text).text = article.title
        }
    }

    /**
     * Every element is cast to Article, both in the adapter and in createIndex, so every element
     * must be an Article.
     */
    abstract val articles: List<Any>

    /**
     * To be implemented by your client side!
     */
    interface OnFragmentInteractionListener {
        fun onArticlePickedFromList(id: String?, title: String)
    }

    /**
     * Attaching throws unless the host context implements the click listener.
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

    /**
     * Creates the index for the sidebar by
     * going through all articles, remembering the first position of each first letter.
     */
    private fun createIndex() {
        // Articles with a null first letter are skipped, and letters that already have an entry
        // keep their earlier, lower position. Existing entries are never removed here.
        for (i in articles.indices) {
            val article = articles[i] as Article
            val sectionTitle = article.firstLetter
            if (sectionTitle == null || mapIndex[sectionTitle] != null) {
                continue
            }

            mapIndex[sectionTitle] = i
        }
    }

    /**
     * Displays the sidebar with the clickable list of
     * all first letters of the articles
     */
    private fun displayIndex(view: View) {
        val indexLayout: LinearLayout = view.findViewById(R.id.side_index)
        indexLayout.removeAllViews()

        val indexList = ArrayList(mapIndex.keys)
        for (index in indexList) {
            // Each letter gets a fixed width, a height of 0 and a weight of 1, so all letters
            // share the sidebar height evenly.
            val textView = layoutInflater.inflate(R.layout.side_index_item, null) as TextView

            val param = LinearLayout.LayoutParams(
                    resources.getDimension(R.dimen.side_index_width).toInt(),
                    0, 1f)
            textView.layoutParams = param
            textView.text = index

            indexLayout.addView(textView)
        }

        // handle scrolling on the side letter list
        indexLayout.setOnTouchListener(object : View.OnTouchListener {

            // Returning true consumes the whole gesture, so move events keep arriving and dragging
            // over the letters keeps scrolling. A letter without an entry in mapIndex scrolls to
            // position 0.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // gets the view at position of letter and scrolls to articles
                // starting with the selected letter
                val view = findViewAtPosition(v, event.rawX, event.rawY)
                if (view is TextView) {
                    val targetPosition = mapIndex[view.text]
                    binding.list.setSelection(targetPosition ?: 0)
                }

                return true
            }
        })
    }

    /**
     * Finds the Textview in the side list by traversing
     * through the viewgroup
     *
     * @param viewGroup
     * the viewgroup
     * @param x
     * the pixel's X coordinate
     * @param y
     * the pixel's Y coordinate
     * @return the view at the given position, or null if there is none
     */
    private fun findViewAtPosition(viewGroup: View, x: Float, y: Float): View? {
        // This is a depth-first search that returns the first leaf whose global visible rectangle
        // contains the raw touch point. ViewGroups themselves are never returned, only their leaf
        // children.
        if (viewGroup is ViewGroup) {
            val childCount = viewGroup.childCount
            for (i in 0 until childCount) {
                val childView = viewGroup.getChildAt(i)
                val result = findViewAtPosition(childView, x, y)
                if (result != null) {
                    return result
                }
            }

            return null
        } else {
            val rect = Rect()
            viewGroup.getGlobalVisibleRect(rect)
            return if (rect.contains(x.toInt(), y.toInt())) viewGroup else null
        }
    }
}
