/*
 * The article id comes from the arguments set by getBundle. onCreateView fills the note field and
 * the photo strip from PersistenceManager, and onPause writes the field back, so the note is saved
 * each time the screen is paused, including when the photo picker opens over it. The URI string of
 * a picked image is appended to the article's photo list, stored, and the strip is rebuilt from
 * storage.
 */
package com.rendavan.praktiske.presentation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.databinding.DataBindingUtil

import com.rendavan.praktiske.R
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.databinding.FragmentNotesBinding

/**
 * The note and the photos kept for one article. The note is saved when the screen is left; a
 * photo is added as soon as it is picked.
 */
class NotesFragment : BaseFragment() {

    companion object {
        private const val KEY_ARTICLE_ID = "KEY_ARTICLE_ID"
        /**
         * Matches the picker result in onActivityResult to the request made by the add-photo
         * button.
         */
        private const val REQUEST_PHOTO = 1

        @JvmStatic
        fun getBundle(articleId: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(KEY_ARTICLE_ID, articleId)
            return bundle
        }
    }

    private lateinit var mArticleId: String
    private lateinit var binding: FragmentNotesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mArticleId = arguments?.getString(KEY_ARTICLE_ID).toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_notes, container, false)
        binding.note.setText(PersistenceManager.instance.getNote(mArticleId))
        binding.addPhoto.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
        }
        showPhotos()
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // binding is set in onCreateView, which runs before any pause; the stored note is
        // overwritten with whatever the field holds, empty text included.
        PersistenceManager.instance.setNote(mArticleId, binding.note.text.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val photo = data?.data
        // A cancelled pick, or one without a URI, leaves the list unchanged.
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && photo != null) {
            val photos = PersistenceManager.instance.getPhotos(mArticleId)
            // The URI is appended without a duplicate check, so picking the same image twice shows
            // it twice.
            photos.add(photo.toString())
            PersistenceManager.instance.setPhotos(mArticleId, photos)
            showPhotos()
        }
    }

    private fun showPhotos() {
        // Cleared first, so that rebuilding after a pick does not repeat the earlier photos.
        binding.photos.removeAllViews()
        for (photo in PersistenceManager.instance.getPhotos(mArticleId)) {
            val image = ImageView(context)
            image.adjustViewBounds = true
            image.setImageURI(Uri.parse(photo))
            binding.photos.addView(image)
        }
    }
}
