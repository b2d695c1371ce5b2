/*
 * Shows article HTML in a WebView and reads it aloud with a text-to-speech engine. loadContent
 * keeps the raw HTML, fits it into an asset template, turns video placeholders into video tags and
 * shows the result. A script in the page reports text selections through the MobileBridge
 * interface. readSelectedText starts the engine on first use and speaks the selection, or the
 * whole article when nothing is selected. Speech progress, link taps and selection changes go to
 * the registered listener, posted through mHandler.
 */
package com.rendavan.praktiske.presentation.components

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog

import com.rendavan.praktiske.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

import org.jsoup.Jsoup

class ArticleWebView : WebView {

    /**
     * Every callback is posted through mHandler, so it runs on that handler's looper.
     */
    interface OnWebviewInteractionListener {
        fun onSpeechDone()
        fun onSpeechStart()
        fun onSpeechError()
        fun onTextHighlighted()
        fun onTextNotHighlighted()
        fun onLinkClicked(link: String?)
        fun onArticleClickedFromWebview(articleId: String?)
    }

    private var mTextToSpeech: TextToSpeech? = null
    /**
     * Written only by JavaScriptInterface.textSelected; null or empty means nothing is selected.
     */
    private var mSelectedText: String? = null
    /**
     * The raw HTML given to loadContent, before any template or rewriting; readAllText speaks its
     * plain text.
     */
    private var mContent: String? = null
    private var mListener: OnWebviewInteractionListener? = null
    /**
     * Bound to the looper of the thread that builds the view, which is where listener callbacks
     * are delivered.
     */
    private val mHandler: Handler = Handler(Looper.myLooper())
    /**
     * Set when the engine reports the language as missing or unsupported, and never cleared here,
     * so each later read shows the install dialog instead.
     */
    private var mLanguageMissing: Boolean = false
    /**
     * True only after the engine has started, accepted the language and had its progress listener
     * attached.
     */
    private var mTextToSpeechReady: Boolean = false
    /**
     * Holds a single utteranceId entry, so each speak call carries an utterance id for the
     * progress callbacks.
     */
    private val hashTts = HashMap<String, String>()

    constructor(context: Context?) : super(context) {
        initWebview()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initWebview()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initWebview()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initWebview()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(
        context,
        attrs,
        defStyleAttr,
        privateBrowsing
    ) {
        initWebview()
    }

    /**
     * JavaScript and DOM storage are on so the template's scripts can run and call MobileBridge.
     * Caching is turned off and the cache is cleared on each construction.
     */
    private fun initWebview() {
        val settings = settings
        settings.displayZoomControls = false
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)
        settings.loadsImagesAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        clearCache(false)

        webViewClient = ContentWebViewClient()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(false)
        }
        settings.setSupportMultipleWindows(false)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setMediaPlaybackRequiresUserGesture(false)

        addJavascriptInterface(JavaScriptInterface(context), "MobileBridge")
    }

    /**
     * Only checks that the engine package named by TTS_ENGINE is installed; it says nothing about
     * language data.
     */
    val isReadoutSupported: Boolean
        get() {
            return isPackageInstalled(TTS_ENGINE, context.packageManager)
        }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which is mapped to false.
     */
    private fun isPackageInstalled(packagename: String, pm: PackageManager): Boolean {
        var found = true
        try {
            pm.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            found = false
        }
        return found
    }

    fun setListener(listener: OnWebviewInteractionListener?) {
        mListener = listener
    }

    /**
     * Creates the engine at most once. On a successful init it runs doneInit on the init callback.
     * Later calls run their doneInit at once if the engine is ready.
     */
    private fun setupTextToSpeech(doneInit: TTSInitDone?) {
        if (mTextToSpeech != null) {
            // While the engine is still starting, the read that started it runs once it is ready.
            if (mTextToSpeechReady) doneInit?.done()
            return
        }

        hashTts["utteranceId"] = "id"

        // The engine is created with TTS_ENGINE as the requested engine.
        mTextToSpeech = TextToSpeech(context, TextToSpeech.OnInitListener { status ->

            if (status == TextToSpeech.ERROR) {
                // A failed init releases the engine, so the next read tries again from scratch.
                releaseTextToSpeech()
                return@OnInitListener
            }
            val result = mTextToSpeech!!.setLanguage(Locale(DANISH_LOCALE))

            // A missing language shuts the engine down and latches mLanguageMissing, so the next
            // read goes to the install dialog.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                releaseTextToSpeech()
                mLanguageMissing = true
                return@OnInitListener
            }

            // Each engine event is re-posted to mHandler, so the listener runs on the view's
            // looper and not on the engine's callback thread.
            mTextToSpeech!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String) {
                    if (mListener != null) {
                        mHandler.post(object : Runnable {
                            override fun run() {
                                mListener!!.onSpeechStart()
                            }
                        })
                    }
                }

                override fun onDone(utteranceId: String) {
                    if (mListener != null) {
                        mHandler.post(object : Runnable {
                            override fun run() {
                                mListener!!.onSpeechDone()
                            }
                        })
                    }
                }

                override fun onError(utteranceId: String) {
                    if (mListener != null) {
                        mHandler.post(object : Runnable {
                            override fun run() {
                                mListener!!.onSpeechError()
                            }
                        })
                    }
                }

            })

            // Marked ready before doneInit runs, because doneInit may start readAllText, which
            // calls setupTextToSpeech again and needs the ready path.
            mTextToSpeechReady = true
            doneInit?.done()
        }, TTS_ENGINE)
    }

    // The next read starts a new engine.
    private fun releaseTextToSpeech() {
        mTextToSpeech?.shutdown()
        mTextToSpeech = null
        mTextToSpeechReady = false
    }

    /**
     * Stops any speech and shuts the engine down, so it does not keep talking after the view
     * leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopSpeaking()
        releaseTextToSpeech()
    }

    /**
     * Does nothing while speech is already playing. QUEUE_FLUSH replaces anything queued with the
     * selection.
     */
    fun readSelectedText() {
        if (testLanguageAvailable()) {
            setupTextToSpeech(object : TTSInitDone {
                override fun done() {
                    if (!mTextToSpeech!!.isSpeaking) {
                        // With no selection it falls back to readAllText; the engine is already
                        // ready then, so that read starts at once.
                        if (TextUtils.isEmpty(mSelectedText)) {
                            readAllText()
                        } else {
                            mTextToSpeech!!.speak(mSelectedText, TextToSpeech.QUEUE_FLUSH, hashTts)
                        }
                    }
                }

            })
        } else {
            showTTSLanguageError()
        }
    }

    private fun testLanguageAvailable(): Boolean {
        return !mLanguageMissing
    }

    /**
     * Jsoup's text() drops the markup, so only the visible article text is spoken.
     */
    private fun readAllText() {
        if (testLanguageAvailable()) {
            setupTextToSpeech(object : TTSInitDone {
                override fun done() {
                    if (!mTextToSpeech!!.isSpeaking) {
                        val p = Jsoup.parse(mContent)
                        mTextToSpeech!!.speak(p!!.text(), TextToSpeech.QUEUE_FLUSH, hashTts)
                    }
                }
            })
        } else {
            showTTSLanguageError()
        }
    }

    /**
     * Both buttons call onSpeechDone, so the listener can reset its reading state whichever way
     * the user answers. Both need a listener to be set.
     */
    private fun showTTSLanguageError() {
        AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(context.getString(R.string.tts_missing_language_title))
            .setMessage(context.getString(R.string.tts_missing_language_desc))
            .setPositiveButton(
                context.getString(R.string.tts_missing_language_install),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, p1: Int) {
                        di.dismiss()
                        val installIntent = Intent()
                        // The engine's standard install-data action, opened from this view's
                        // context.
                        installIntent.action = "android.speech.tts.engine.INSTALL_TTS_DATA"
                        context.startActivity(installIntent)
                        mListener!!.onSpeechDone()
                    }

                })
            .setNegativeButton(
                context.getString(R.string.tts_missing_language_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        mListener!!.onSpeechDone()
                    }

                })
            .show()
    }

    /**
     * False when no engine exists, for example before the first read or after a release.
     */
    val isSpeaking: Boolean
        get() {
            return if (mTextToSpeech == null) {
                false
            } else mTextToSpeech!!.isSpeaking
        }

    /**
     * Stops the current speech but keeps the engine for the next read.
     */
    fun stopSpeaking() {
        if (mTextToSpeech != null) {
            if (mTextToSpeech!!.isSpeaking) {
                mTextToSpeech!!.stop()
            }
        }
    }

    /**
     * Wraps the body in a page whose styles keep images and videos within the screen width.
     * Example placeholder: <div class='video-placeholder' data-type='video' data-url='X'></div><i
     * class='video-expand'></i></div> becomes <video width="100%" controls><source src="X"
     * type="video/mp4"></video>.
     */
    private fun resizeHtmlContent(body: String): String {
        var html = "<html><head><style>img{max-width: 100%; width:auto; height: auto;} .outerdiv{margin:10px auto; width:100%; max-width:100%;} .outerdiv video{height:40%; max-height:120%;}</style></head><body>$body</body></html>"

        html = html.replace(
            "<div class='video-placeholder' data-type='video' data-url='",
            "<video width=\"100%\" controls><source src=\""
        )
        html = html.replace(
            "'></div><i class='video-expand'></i></div>",
            "\" type=\"video/mp4\"></video>"
        )

        // Upgrades only http image sources written with single quotes.
        html = html.replace("<img src='http://", "<img src='https://")

        // Point video sources at bundled asset copies when one exists
        val doc = Jsoup.parse(html)
        val sources = doc.getElementsByTag("source")
        if (sources != null) {
            for (e in sources) {
                val src = e.attr("src")
                // Spaces become underscores only for matching against asset names. The replacement
                // below swaps out the original src, spaces included.
                val fname = findMatch(src.replace(' ', '_'), "")
                if (fname != null) {
                    html = html.replace(src, "file:///android_asset/$fname")
                }
            }
        }
        return html
    }

    // Recursively searches the assets for an .mp4 whose name matches the .ashx url
    private fun findMatch(url: String, path: String): String? {
        try {
            val files = context.assets.list(path)

            if (files!!.size > 0) {
                for (f in files) {
                    val filePath = if (path.isEmpty()) f else "$path/$f"
                    val fullPath = findMatch(url, filePath)
                    if (fullPath != null) {
                        return fullPath
                    }
                    if (f.endsWith(".mp4") && url.endsWith(
                            f.replace(
                                ".mp4",
                                ".ashx"
                            )
                        )
                    ) {
                        return filePath
                    }
                }
            }
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * A null html leaves the current page and mContent unchanged.
     */
    fun loadContent(html: String?) {
        if (html == null) {
            return
        }

        mContent = html

        // The template is kept in the companion object, so it is read from assets once and shared
        // by every instance.
        if (mHtmlTemplate == null) {
            mHtmlTemplate = readFromfile(context, "contenttemplate.html")
        }

        // Links starting with content/ are rewritten to the replace_string prefix, which
        // ContentWebViewClient later treats as article links.
        val newHtml = mHtmlTemplate!!.replaceFirst("%CONTENT%", resizeHtmlContent(html.replace("content/", context.getString(R.string.replace_string))))

        // Six lowercase hex digits with no leading #. For example, red 255, green 128 and blue 0
        // give ff8000.
        val rgb = String.format(
            "%02x%02x%02x",
            Color.red(resources.getColor(R.color.colorTertiary)),
            Color.green(resources.getColor(R.color.colorTertiary)),
            Color.blue(resources.getColor(R.color.colorTertiary))
        )
        val newHtml2 = newHtml.replaceFirst("%SECTION_QUOTE%", rgb)

        loadDataWithBaseURL(
            "file:///android_asset/",
            newHtml2,
            "text/html",
            "UTF-8",
            "about:blank"
        )
    }

    interface TTSInitDone {
        fun done()
    }

    /**
     * Always returns true, so the WebView never navigates by itself. Article links report the url
     * with the replace_string prefix removed, and links containing http go to onLinkClicked. Any
     * other url is dropped without a callback.
     */
    internal inner class ContentWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith(context.getString(R.string.replace_string))) {
                val articleId = url.replaceFirst(context.getString(R.string.replace_string), "")
                if (mListener != null) {
                    mHandler.post(object : Runnable {
                        override fun run() {
                            mListener!!.onArticleClickedFromWebview(articleId)
                        }

                    })
                }
            } else if (url.contains("http") || url.contains("https")) {
                if (mListener != null) {
                    mHandler.post(object : Runnable {
                        override fun run() {
                            mListener!!.onLinkClicked(url)
                        }

                    })
                }
            }
            return true
        }
    }

    /**
     * Exposed to page scripts as MobileBridge.
     */
    inner class JavaScriptInterface(var mContext: Context) {
        @JavascriptInterface
        fun textSelected(text: String?) {
            // Bridge calls arrive on a background thread, so the selection is stored on the main
            // looper before the listener is told.
            Handler(Looper.getMainLooper()).post(Runnable {
                mSelectedText = text
                if (mListener != null) {
                    mHandler.post(object : Runnable {
                        override fun run() {
                            // An empty or null selection reports onTextNotHighlighted; anything
                            // else reports onTextHighlighted.
                            if (TextUtils.isEmpty(text)) {
                                mListener!!.onTextNotHighlighted()
                            } else {
                                mListener!!.onTextHighlighted()
                            }
                        }

                    })
                }
            })
        }
    }

    companion object {
        /**
         * The only language the engine is asked to use.
         */
        private const val DANISH_LOCALE = "da"
        private var mHtmlTemplate: String? = null

        private const val TTS_ENGINE = "com.google.android.tts"
        /**
         * Joins the lines with their line breaks removed. Any exception is swallowed and whatever
         * was read so far is returned, which may be an empty string.
         */
        private fun readFromfile(ctx: Context, fileName: String): String {
            val ret = StringBuilder()
            var inputStream: InputStream? = null
            var isr: InputStreamReader? = null
            var bufferedReader: BufferedReader? = null
            try {
                inputStream = ctx.resources.assets.open(fileName, AssetManager.ACCESS_RANDOM)
                isr = InputStreamReader(inputStream)
                bufferedReader = BufferedReader(isr)
                var receiveString: String?
                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    ret.append(receiveString)
                }
            } catch (e: Exception) {
                e.message
            } finally {
                try {
                    isr?.close()
                    inputStream?.close()
                    bufferedReader?.close()
                } catch (e: Exception) {
                    e.message
                }
            }
            return ret.toString()
        }
    }
}
