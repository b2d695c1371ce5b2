/*
 * Gives fragments shared helpers: a counted blocking-progress indicator passed on to a host that
 * implements ProgressIndicator, info and error dialogs, and hiding the soft keyboard on attach.
 * Progress calls are posted to a main-thread handler, so the counter changes on one thread in
 * posting order.
 */
package com.rendavan.praktiske.presentation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * BaseFragment provides tools for fragments to inherit. Like a root class.
 */
open class BaseFragment : Fragment() {

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls show
     * or hide.
     */
    protected var mHandler: Handler

    /**
     * Count of show calls not yet matched by a hide; after show, show, hide it is 1 and the
     * indicator stays up, and the next hide brings it to 0 and hides it.
     */
    private var mBlockingProcessCount = 0

    init {
        mHandler = Handler(Looper.getMainLooper())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hideKeyboard(activity)
    }

    protected fun hideBlockingProgress() {
        mHandler.post(object : Runnable {
            override fun run() {
                mBlockingProcessCount--
                if (mBlockingProcessCount < 0) {
                    mBlockingProcessCount = 0
                }
                if (mBlockingProcessCount == 0 && context is ProgressIndicator) {
                    (context as ProgressIndicator).hideBlockingProgress()
                }
            }
        })
    }

    protected fun showBlockingProgress() {
        mHandler.post(object : Runnable {
            override fun run() {
                // The host is asked to show on every call, not only the first.
                mBlockingProcessCount++
                if (context is ProgressIndicator) {
                    (context as ProgressIndicator).showBlockingProgress()
                }
            }
        })
    }

    protected fun showError(title: String?, text: String?) {

        // The fragment must be attached, since activity and context are both asserted non-null.
        AlertDialog.Builder(activity!!)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(context!!.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
                .show()

    }

    protected fun showMessage(title: String?, text: String?) {
        showMessage(title, text, null)
    }

    /**
     * With a null okClick, pressing OK just closes the dialog, as AlertDialog buttons dismiss it
     * by default.
     */
    protected fun showMessage(title: String?, text: String?, okClick: DialogInterface.OnClickListener?) {

        AlertDialog.Builder(activity!!)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(context!!.getString(android.R.string.ok)) { dialog, which -> okClick?.onClick(dialog, which) }
                .show()

    }

    companion object {

        /**
         * Hides keyboard if it is shown.
         *
         * @param activity Activity to hide keyboard for.
         */
        fun hideKeyboard(activity: Activity?) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            val view = activity?.currentFocus
            // The keyboard is hidden only when a view has focus, because its window token is
            // needed.
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

    }

}
