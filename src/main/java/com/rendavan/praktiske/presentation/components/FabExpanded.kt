/*
 * A floating action menu in which a main button opens and closes three option rows (read-out,
 * notes and share) with slide-and-fade animations, while the main button rotates and changes tint.
 * Clicks on the option buttons go to a FABInteractionListener supplied through setListener. The
 * read-out button also switches its own icon and the isReading flag. mIsExpanded is shared by
 * expandFab and compressFab, and it makes each of them act only from the opposite state. hasNotes
 * and readoutEnabled decide which badges and rows take part, and soundDidFinish resets the
 * read-out state when playback ends on its own.
 */
package com.rendavan.praktiske.presentation.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.res.ColorStateList
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.databinding.DataBindingUtil

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rendavan.praktiske.R
import com.rendavan.praktiske.databinding.FabExpandedBinding

class FabExpanded : LinearLayout
{
    // Holds the current pulse set so that pulsate can check whether it is still running before it
    // builds a new one.
    private var animator = AnimatorSet()

    // This is true between expandFab and compressFab, and it chooses which of the two the main
    // button calls.
    private var mIsExpanded: Boolean = false

    private var readoutEnabled: Boolean = true

    // This decides whether expand and compress switch the badges; setHasNotesOrPhotos changes it
    // and the badges together.
    var hasNotes = true

    private var mListener: FABInteractionListener? = null


    // Each read-out click flips this after the listener has been called. The setter is public, so
    // writing it directly leaves the icon unchanged.
    var isReading = false

    interface FABInteractionListener {
        fun startReadOut()
        fun stopReadOut()
        fun displayNotes()
        fun share()
    }

    private var mBinding: FabExpandedBinding

    init {
        // The binding is attached to this LinearLayout and must exist before the listeners and the
        // hideView calls below use it.
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.fab_expanded, this, true)

        if (!hasNotes) {
            mBinding.notesBadge.visibility = View.GONE
            mBinding.fabBadge.visibility  = View.GONE
        }
        //Set all click listeners
        mBinding.fabAdd.setOnClickListener {
            if (!mIsExpanded) {
                expandFab()
            } else {
                compressFab()
            }
        }
        if (readoutEnabled) {
            // The rows start hidden, so the first expand slides them in; before layout their
            // heights are 0, so this mostly sets GONE and alpha 0.
            hideView(mBinding.readoutWrap)
        }
        hideView(mBinding.notesWrap)
        hideView(mBinding.shareWrap)

        mBinding.fabReadOut.setOnClickListener {
            // When starting, the listener is called before the icon changes to the stop shape;
            // when stopping, the sound icon is restored before the listener is called.
            if (!isReading) {
                mListener?.startReadOut()
                findViewById<FloatingActionButton>(R.id.fabReadOut).setImageResource(R.drawable.ic_rectangle)
            } else {
                findViewById<FloatingActionButton>(R.id.fabReadOut).setImageResource(R.drawable.ic_fab_sound)
                mListener?.stopReadOut()
            }

            isReading = !isReading
        }

        mBinding.fabNotes.setOnClickListener {
            mListener?.displayNotes()
        }

        mBinding.fabShare.setOnClickListener {
            mListener?.share()
        }
    }

    // JvmOverloads produces the one-, two- and three-argument constructors that code and XML
    // inflation call; the init block runs after super in each.
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    // Only available from API 21, where the four-argument LinearLayout constructor exists.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun expandFab() {
        if (mIsExpanded) return
        // The flag is still false here, so true is passed: the button turns to 135 degrees and
        // goes grey, and compressFab passes false to turn it back to 0 in the primary dark colour.
        rotateFab(mBinding.fabAdd, !mIsExpanded)
        if (hasNotes) {
            // While the menu is open, the badge sits on the notes row instead of on the main
            // button.
            mBinding.notesBadge.visibility = View.VISIBLE
            mBinding.fabBadge.visibility = View.INVISIBLE
        }

        if (readoutEnabled) {
            showIn(mBinding.readoutWrap)
        }

        showIn(mBinding.notesWrap)

        showIn(mBinding.shareWrap)

        // The flag flips last, and the early return means a repeated call does nothing.
        mIsExpanded = !mIsExpanded
    }

    internal fun compressFab() {
        if (!mIsExpanded) return
        rotateFab(mBinding.fabAdd, !mIsExpanded)
        if (hasNotes) {
            mBinding.notesBadge.visibility = View.INVISIBLE
            mBinding.fabBadge.visibility = View. VISIBLE
        }

        if (readoutEnabled) {
            showOut(mBinding.readoutWrap)
        }

        showOut(mBinding.notesWrap)

        showOut(mBinding.shareWrap)

        mIsExpanded = !mIsExpanded
    }

    fun pulsateSound() {
        pulsate(mBinding.fabReadOut)
    }

    // Call this when playback ends without a click, so that the next click calls startReadOut
    // rather than stopReadOut.
    fun soundDidFinish() {
        findViewById<FloatingActionButton>(R.id.fabReadOut).setImageResource(R.drawable.ic_fab_sound)
        isReading = false
    }

    fun setListener(listener:FABInteractionListener?) {
        mListener = listener
    }

    /***
     * Animation section
     */
    private fun rotateFab(fab: View, rotate: Boolean) {
        // The same duration resource drives the row slides, so the rotation and the rows finish
        // together.
        fab.animate().setDuration(context.resources.getInteger(R.integer.animation_duration).toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                    }
                })
                .rotation(if (rotate) 135f else 0f)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The tint changes at once, without animation, and only on API 21 and later.
            fab.setBackgroundTintList(ColorStateList.valueOf(context.resources.getColor( if(rotate) R.color.colorInactiveButtonGrey else R.color.colorPrimaryDark)))
        }
    }

    private fun showIn(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 0f
        // The row starts one row height lower and fully transparent; for example, a 56 px row
        // moves from 56 to 0 while alpha goes from 0 to 1.
        v.translationY = v.height.toFloat()
        v.animate()
                .setDuration(context.resources.getInteger(R.integer.animation_duration).toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                    }
                })
                .translationY(0f)
                .alpha(1f)
                .start()
    }

    private fun showOut(v: View) {
        // The row is made visible first so the slide-out can be seen, and the end listener sets
        // GONE so that closed rows take no layout space.
        v.visibility = View.VISIBLE
        v.alpha = 1f
        v.translationY = 0f
        v.animate()
                .setDuration(context.resources.getInteger(R.integer.animation_duration).toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        v.visibility = View.GONE
                        super.onAnimationEnd(animation)
                    }
                })
                .translationY(v.height.toFloat())
                .alpha(0f)
                .start()
    }

    private fun hideView(v: View) {
        v.visibility = View.GONE
        v.translationY = v.height.toFloat()
        v.alpha = 0f
    }

    // Skips the call while a pulse is running; each pulse gets a new AnimatorSet, so earlier pulses
    // never replay with it.
    private fun pulsate(v: View) {

        if (animator.isRunning) return
        animator = AnimatorSet()

        @SuppressLint("ObjectAnimatorBinding") val animatorScaleUp = ObjectAnimator.ofPropertyValuesHolder(
                v,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f))
        // The animation plays six times, alternating direction, which gives three swells to 1.2
        // and back; the scale-down animator that follows then leaves the scale at 1.
        animatorScaleUp.repeatCount = 5
        animatorScaleUp.repeatMode = ObjectAnimator.REVERSE

        @SuppressLint("ObjectAnimatorBinding") val animatorScaleDown = ObjectAnimator.ofPropertyValuesHolder(
                v,
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f))

        animator.playSequentially(listOf(animatorScaleUp, animatorScaleDown))
        animator.start()
    }

    fun setHasNotesOrPhotos(hasNoteOrPhotos: Boolean) {
        this@FabExpanded.hasNotes = hasNoteOrPhotos
        // Examples: expanded with notes shows the notes badge and hides the main badge; collapsed
        // with notes does the reverse; with no notes both are invisible.
        mBinding.notesBadge.visibility = if (mIsExpanded && hasNotes) View.VISIBLE else View.INVISIBLE
        mBinding.fabBadge.visibility =  if (mIsExpanded || !hasNotes) View.INVISIBLE else View.VISIBLE
    }

    // This sets visibility at once without animating; while the menu is closed the read-out row
    // stays hidden until expandFab shows it.
    fun setReadoutEnabled(enable: Boolean) {
        this@FabExpanded.readoutEnabled = enable
        mBinding.readoutWrap.visibility = if (enable && mIsExpanded) View.VISIBLE else View.GONE
    }
}
