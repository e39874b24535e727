/*
 * Runs a Google sign-in flow and moves media bytes between the app, storage, HTTP and the share
 * sheet. Sign-in makes a nonce and starts a background poll loop against the poll endpoint. It
 * then shows a full-screen dialog WebView (falling back to Custom Tabs or a browser) that loads
 * the mobile start URL. A result arrives either from a poll that returns ready JSON or from the
 * WebView catching an app-scheme redirect. The nonce, the poll flag and the dialog are shared
 * across threads, and clearActiveOAuthNonce resets all three. Byte transfers follow beginTransfer,
 * then appendTransferChunk calls, then one takeTransferBytes; saving and sharing both clean the
 * name, infer a MIME type and add an extension first.
 */
package lab.liquidchat.online

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object NativeMediaAuthHelper {

    const val WORKER_API_BASE = "https://relay.example"
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"
    const val MOBILE_OAUTH_START = "https://auth.example/api/auth/google/mobile"
    const val OAUTH_POLL_BASE = "https://auth.example/api/auth/google/poll"

    /**
     * Poll loops keep running only while this is true; clearActiveOAuthNonce sets it false, and
     * each new loop sets it true again, so older loops also compare their nonce with
     * activeOAuthNonce to stop.
     */
    private val pollActive = AtomicBoolean(false)
    /**
     * Pending transfers keyed by the UUID string returned from beginTransfer; a concurrent map
     * lets chunks and takes come from different threads without outside locking.
     */
    private val transfers = ConcurrentHashMap<String, PendingTransfer>()

    /**
     * file is the cache file that chunks are appended to; mime is the empty string when the caller
     * gave none.
     */
    data class PendingTransfer(
        val file: File,
        val filename: String,
        val mime: String,
    )

    /**
     * uri is set for MediaStore and FileProvider results, file is set for direct file writes (both
     * are set in the app-folder fallback on newer releases); folderLabel is only ever "Gallery" or
     * "Downloads".
     */
    data class SavedResult(
        val uri: Uri?,
        val file: File?,
        val folderLabel: String,
        val filename: String,
        val mime: String,
    )

    /**
     * Volatile because it is cleared from poll threads as well as the UI thread.
     */
    @Volatile private var activeOAuthDialog: Dialog? = null

    /**
     * Called on every success, error and cancel path; nulling the nonce makes every running loop's
     * nonce check fail, so they exit on their next pass. Calling it with nothing active is
     * harmless. The nonce saved in shared preferences is left as it is.
     */
    fun clearActiveOAuthNonce() {
        activeOAuthNonce = null
        pollActive.set(false)
        dismissOAuthDialog()
    }

    private fun dismissOAuthDialog() {
        // The field is read and cleared before dismissing, so a second call returns at once; the
        // dismiss is posted to the decor view so it runs on the UI thread even when the caller is
        // a poll thread.
        val dlg = activeOAuthDialog ?: return
        activeOAuthDialog = null
        try {
            dlg.window?.decorView?.post {
                try {
                    if (dlg.isShowing) dlg.dismiss()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    /** Full-screen in-app WebView (stays inside PrincipleSim) + OAuth nonce poll. */
    fun startGoogleSignIn(
        activity: Activity,
        onIdToken: (String) -> Unit,
        onOAuthPayload: (JSONObject) -> Unit,
        onErrorOrCancel: (String, Boolean) -> Unit,
    ) {
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A UUID without dashes is 32 hex characters, and take(28) keeps the first 28; the same
        // nonce goes to preferences, activeOAuthNonce, the poll loop and the URL.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(28)
        prefs.edit().putString("oauth_nonce", nonce).apply()
        activeOAuthNonce = nonce
        // The poll loop starts before any UI is built, so polling runs even if the dialog fails
        // and the Custom Tabs fallback is used.
        startOAuthPollLoop(activity, nonce, onOAuthPayload, onErrorOrCancel)

        // Same URL shape as in launchCustomTabsGoogle, so the server sees the same nonce on either
        // path.
        val fullAuthUrl =
                "$MOBILE_OAUTH_START?app=lab&nonce=${Uri.encode(nonce)}"

        activity.runOnUiThread {
            try {
                // Closes any earlier sign-in dialog so at most one is tracked in
                // activeOAuthDialog.
                dismissOAuthDialog()
                val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(true)

                // Converts dp to pixels: at density 2.0 the 14 dp padding below becomes 28 px.
                val density = activity.resources.displayMetrics.density

                val root = LinearLayout(activity)
                root.orientation = LinearLayout.VERTICAL
                root.setBackgroundColor(Color.parseColor("#12100E"))
                root.layoutParams =
                        ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                        )

                // Header bar
                val header = LinearLayout(activity)
                header.orientation = LinearLayout.HORIZONTAL
                header.gravity = Gravity.CENTER_VERTICAL
                header.setBackgroundColor(Color.parseColor("#1C1916"))
                val ph = (14 * density).toInt()
                val pv = (11 * density).toInt()
                header.setPadding(ph, pv, ph, pv)

                val titleView = TextView(activity)
                titleView.text = "PrincipleSim · Google Sign-In"
                titleView.setTextColor(Color.WHITE)
                titleView.textSize = 15f
                titleView.paint.isFakeBoldText = true
                titleView.layoutParams =
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                val browserBtn = TextView(activity)
                browserBtn.text = "Use Browser ↗"
                browserBtn.setTextColor(Color.parseColor("#E05A3F"))
                browserBtn.textSize = 13f
                val bp = (8 * density).toInt()
                browserBtn.setPadding(bp, bp / 2, bp, bp / 2)
                // Opens the same nonce in Custom Tabs; because a payload callback is passed, this
                // starts one more poll loop on that nonce, and the first loop to see a ready
                // result clears it, which stops the rest. The dialog stays open.
                browserBtn.setOnClickListener {
                    launchCustomTabsGoogle(activity, nonce, onOAuthPayload, onErrorOrCancel)
                }

                val closeBtn = TextView(activity)
                closeBtn.text = "✕"
                closeBtn.setTextColor(Color.parseColor("#A8A29E"))
                closeBtn.textSize = 18f
                val cp = (10 * density).toInt()
                closeBtn.setPadding(cp, (2 * density).toInt(), cp / 2, (2 * density).toInt())
                // The true flag is passed only on the two cancel paths (this button and dialog
                // cancel); error paths pass false.
                closeBtn.setOnClickListener {
                    clearActiveOAuthNonce()
                    onErrorOrCancel("Sign-in cancelled", true)
                }

                header.addView(titleView)
                header.addView(browserBtn)
                header.addView(closeBtn)
                root.addView(header)

                // Progress bar
                val pb = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                pb.max = 100
                // Starts at 15 so the bar is visible before the first onProgressChanged call; it
                // is 3 dp tall.
                pb.progress = 15
                pb.layoutParams =
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                (3 * density).toInt(),
                        )
                root.addView(pb)

                // WebView
                val wv = WebView(activity)
                // Zero height with weight 1 lets the WebView fill whatever space is left below the
                // header and the progress bar.
                wv.layoutParams =
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                0,
                                1f,
                        )

                val settings = wv.settings
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.setSupportMultipleWindows(false)
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Replaces the WebView's default user agent with a fixed mobile Chrome string for
                // every page in this dialog.
                settings.userAgentString =
                        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

                val cm = CookieManager.getInstance()
                cm.setAcceptCookie(true)
                // Third-party cookies are accepted for this WebView only.
                cm.setAcceptThirdPartyCookies(wv, true)

                wv.webViewClient =
                    object : WebViewClient() {
                        // Returns true for intercepted auth URIs and for any scheme other than
                        // http or https, so the WebView loads only web pages itself; for example
                        // "mailto:x" gives "mailto" and is not loaded.
                        override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                        ): Boolean {
                            val u = request?.url ?: return false
                            if (interceptAuthUri(activity, onOAuthPayload, onErrorOrCancel, onIdToken, u)) return true
                            val s = u.scheme?.lowercase(Locale.ROOT) ?: ""
                            return s != "http" && s != "https"
                        }

                        // Older string-based overload with the same logic; a null URL is left to
                        // the WebView.
                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            if (url == null) return false
                            val u = Uri.parse(url)
                            if (interceptAuthUri(activity, onOAuthPayload, onErrorOrCancel, onIdToken, u)) return true
                            val s = u.scheme?.lowercase(Locale.ROOT) ?: ""
                            return s != "http" && s != "https"
                        }
                    }

                wv.webChromeClient =
                    object : WebChromeClient() {
                        // The bar is hidden once progress reaches 100 and shown again when a new
                        // load reports less.
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            pb.progress = newProgress
                            pb.visibility =
                                if (newProgress >= 100) View.GONE
                                else View.VISIBLE
                        }
                    }

                root.addView(wv)
                dialog.setContentView(root)

                dialog.window?.let { w ->
                    w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                    w.setBackgroundDrawable(ColorDrawable(Color.parseColor("#12100E")))
                }

                // Back press and outside-touch cancel take the same path as the close button.
                dialog.setOnCancelListener {
                    clearActiveOAuthNonce()
                    onErrorOrCancel("Sign-in cancelled", true)
                }

                // Stored before show so dismissOAuthDialog can find it from any thread.
                activeOAuthDialog = dialog
                dialog.show()
                wv.loadUrl(fullAuthUrl)
            } catch (_: Exception) {
                // Any failure while building the dialog falls back to Custom Tabs with the same
                // nonce; the loop started above is still running.
                launchCustomTabsGoogle(activity, nonce, onOAuthPayload, onErrorOrCancel)
            }
        }
    }

    private fun interceptAuthUri(
        activity: Activity,
        onOAuthPayload: (JSONObject) -> Unit,
        onErrorOrCancel: (String, Boolean) -> Unit,
        onIdToken: (String) -> Unit,
        rawUri: Uri,
    ): Boolean {
        val scheme = rawUri.scheme?.lowercase(Locale.ROOT) ?: ""
        if (scheme != "principlesim" && scheme != "liquidchat" && scheme != "intent") return false

        val u =
            if (scheme == "intent") {
                val s = rawUri.toString()
                val qIdx = s.indexOf('?')
                val hIdx = s.indexOf("#Intent")
                val qs =
                    when {
                        qIdx < 0 -> ""
                        hIdx > qIdx -> s.substring(qIdx, hIdx)
                        else -> s.substring(qIdx)
                    }
                Uri.parse("principlesim://auth$qs")
            } else rawUri

        // Checked in the order error, token, credential, and the first non-blank one wins; each
        // clears the sign-in state before its callback is posted to the UI thread.
        val err = u.getQueryParameter("error")
        if (!err.isNullOrBlank()) {
            clearActiveOAuthNonce()
            activity.runOnUiThread { onErrorOrCancel(err, false) }
            return true
        }

        val token = u.getQueryParameter("token")
        if (!token.isNullOrBlank()) {
            // The token is wrapped with ready and ok set, matching a successful poll response, so
            // onOAuthPayload gets one shape from both sources.
            val payload =
                JSONObject()
                    .put("ready", true)
                    .put("ok", true)
                    .put("token", token)
            clearActiveOAuthNonce()
            activity.runOnUiThread { onOAuthPayload(payload) }
            return true
        }

        val cred = u.getQueryParameter("credential")
        if (!cred.isNullOrBlank()) {
            clearActiveOAuthNonce()
            activity.runOnUiThread { onIdToken(cred) }
            return true
        }

        // When none of the three parameters is present, one poll request is made in case the
        // server already holds the result. The URI is still consumed by returning true.
        pollOAuthOnceIfPending(activity, onOAuthPayload) { msg ->
            onErrorOrCancel(msg, false)
        }
        return true
    }

    fun launchCustomTabsGoogle(
        activity: Activity,
        nonce: String,
        onOAuthPayload: ((JSONObject) -> Unit)? = null,
        onErrorOrCancel: ((String, Boolean) -> Unit)? = null,
    ) {
        // The given nonce is reused unless it is blank or exactly "web"; otherwise a fresh
        // 28-character one is made the same way as in startGoogleSignIn.
        val n = if (nonce.isNotBlank() && nonce != "web") nonce else UUID.randomUUID().toString().replace("-", "").take(28)
        // Without a payload callback, no loop starts and activeOAuthNonce is not changed, so the
        // result can only arrive through a later intercepted redirect or poll.
        if (onOAuthPayload != null) {
            activeOAuthNonce = n
            startOAuthPollLoop(activity, n, onOAuthPayload, onErrorOrCancel)
        }
        val url =
            "$MOBILE_OAUTH_START?app=lab&nonce=${Uri.encode(n)}"
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()
                .launchUrl(activity, Uri.parse(url))
        } catch (_: Exception) {
            // If Custom Tabs can't launch, a plain ACTION_VIEW is tried; if that fails too,
            // nothing happens and no callback is made.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The one nonce that every poll loop and single poll compares against; volatile because it is
     * written and read from several threads.
     */
    @Volatile private var activeOAuthNonce: String? = null

    /**
     * Polls on a new thread every 1200 ms for up to 180,000 ms, which is at most 150 requests plus
     * request time. It stops quietly, with no callback, on deadline, on activity finish, or once
     * the nonce changes.
     */
    private fun startOAuthPollLoop(
            activity: Activity,
            nonce: String,
            onOAuthPayload: (JSONObject) -> Unit,
            onErrorOrCancel: ((String, Boolean) -> Unit)?,
    ) {
        pollActive.set(true)
        Thread {
                        val deadline = System.currentTimeMillis() + 180_000L
                        while (pollActive.get() &&
                                activeOAuthNonce == nonce &&
                                System.currentTimeMillis() < deadline) {
                            if (activity.isFinishing) return@Thread
                            try {
                                Thread.sleep(1200)
                                // Rechecked after the sleep so a cancel during the wait skips the
                                // request.
                                if (!pollActive.get() || activeOAuthNonce != nonce) return@Thread
                                // A non-2xx reply gives null and the loop tries again; thrown
                                // network or JSON errors are swallowed and the loop also
                                // continues.
                                val res = fetchOAuthPoll(nonce) ?: continue
                                if (res.optBoolean("ready", false)) {
                                    // Cleared before posting, so other loops and later intercepts
                                    // see no active nonce; an ok flag picks success, otherwise the
                                    // server's error text or a default message is sent.
                                    clearActiveOAuthNonce()
                                    activity.runOnUiThread {
                                        if (res.optBoolean("ok", false)) {
                                            onOAuthPayload(res)
                                        } else {
                                            onErrorOrCancel?.invoke(
                                                    res.optString("error", "Google sign-in failed"),
                                                    false,
                                            )
                                        }
                                    }
                                    return@Thread
                                }
                            } catch (_: Exception) {
                            }
                        }
                    }
                    .start()
    }

    /**
     * Does nothing when no sign-in is active. Makes a single request on a new thread, and a reply
     * that is not ready is ignored.
     */
    fun pollOAuthOnceIfPending(
            activity: Activity,
            onOAuthPayload: (JSONObject) -> Unit,
            onError: (String) -> Unit,
    ) {
        val nonce = activeOAuthNonce ?: return
        Thread {
                    try {
                        val res = fetchOAuthPoll(nonce) ?: return@Thread
                        if (res.optBoolean("ready", false)) {
                            clearActiveOAuthNonce()
                            activity.runOnUiThread {
                                if (res.optBoolean("ok", false)) {
                                    onOAuthPayload(res)
                                } else {
                                    onError(res.optString("error", "Google sign-in failed"))
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
                .start()
    }

    /**
     * A blocking call with 6 s connect and read timeouts, so it is only called from background
     * threads here. Non-2xx gives null, while network failures and bodies that aren't JSON throw
     * to the caller. The connection is always disconnected.
     */
    private fun fetchOAuthPoll(nonce: String): JSONObject? {
        val url = "$OAUTH_POLL_BASE?nonce=${Uri.encode(nonce)}"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        try {
            val code = conn.responseCode
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    fun beginTransfer(ctx: Context, rawFilename: String, explicitMime: String?): String {
        val id = UUID.randomUUID().toString()
        // The file is cacheDir/xfer/<id>.bin; it doesn't exist until the first chunk is appended.
        val dir = File(ctx.cacheDir, "xfer").apply { mkdirs() }
        val file = File(dir, "$id.bin")
        // A blank name becomes a timestamp-based one; a null MIME type is stored as "".
        val cleanName = rawFilename.ifBlank { "principlesim_${System.currentTimeMillis()}" }
        transfers[id] =
            PendingTransfer(
                file = file,
                filename = cleanName,
                mime = explicitMime.orEmpty(),
            )
        return id
    }

    fun appendTransferChunk(id: String, base64Chunk: String) {
        // Unknown or already-taken ids are ignored.
        val t = transfers[id] ?: return
        // Drops everything up to the first comma, such as a "data:image/png;base64," prefix; a
        // chunk with no comma is kept whole.
        val clean = base64Chunk.substringAfter(",", base64Chunk)
        if (clean.isEmpty()) return
        val bytes = Base64.decode(clean, Base64.DEFAULT)
        // Each call appends in call order, so chunks must arrive in sequence; malformed base64
        // makes Base64.decode throw to the caller.
        FileOutputStream(t.file, true).use { fos -> fos.write(bytes) }
    }

    fun takeTransferBytes(id: String): Triple<ByteArray, String, String>? {
        // Removing first means an id can be taken only once. A transfer with no chunks returns an
        // empty array, and the cache file is deleted on success and on failure.
        val t = transfers.remove(id) ?: return null
        return try {
            val bytes =
                if (t.file.exists()) t.file.readBytes()
                else ByteArray(0)
            t.file.delete()
            Triple(bytes, t.filename, t.mime)
        } catch (_: Exception) {
            t.file.delete()
            null
        }
    }

    fun guessMime(filename: String, explicitMime: String?): String {
        // Parameters are dropped and the case lowered: "Image/PNG; charset=x" becomes "image/png".
        val em = explicitMime?.substringBefore(";")?.trim()?.lowercase(Locale.ROOT)
        // Generic types and strings without a slash are ignored, so the filename decides instead.
        if (!em.isNullOrBlank() && em != "application/octet-stream" && em != "*/*" && em.contains("/")) {
            return em
        }
        // "report.PDF" gives "pdf"; a name with no dot gives "", which skips the platform lookup
        // and ends at application/octet-stream.
        val ext = filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext.isNotEmpty()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.takeIf { it.isNotBlank() }?.let {
                return it
            }
        }
        return when (ext) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "pdf" -> "application/pdf"
            "csv" -> "text/csv"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "html", "htm" -> "text/html"
            else -> "application/octet-stream"
        }
    }

    /**
     * Keeps a name whose last dot-segment is 2 to 5 characters long: "photo.jpeg" and "a.tar.gz"
     * stay as they are, but "a.b" with image/png becomes "a.b.png". Unknown types get "bin".
     */
    private fun ensureExtension(filename: String, mime: String): String {
        if (filename.contains('.') && filename.substringAfterLast('.', "").length in 2..5) {
            return filename
        }
        val ext =
            when (mime) {
                "image/png" -> "png"
                "image/jpeg", "image/jpg" -> "jpg"
                "image/webp" -> "webp"
                "image/svg+xml" -> "svg"
                "application/pdf" -> "pdf"
                "text/csv" -> "csv"
                "application/json" -> "json"
                "text/html" -> "html"
                else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
            }
        return "$filename.$ext"
    }

    /** Save raw bytes to visible storage — Downloads/PrincipleSim, Pictures/PrincipleSim or Movies/PrincipleSim. */
    fun saveBytesToPublicMedia(
        ctx: Context,
        bytes: ByteArray,
        rawFilename: String,
        explicitMime: String?,
    ): SavedResult {
        // Query and fragment parts are cut, then every character outside letters, digits, dot,
        // underscore and dash becomes "_": "my pic.png?x=1" becomes "my_pic.png".
        val cleanName = rawFilename.substringBefore("?").substringBefore("#")
        val safe =
                cleanName
                        .replace(Regex("[^a-zA-Z0-9._-]"), "_")
                        .trim()
                        .ifBlank { "principlesim_${System.currentTimeMillis()}" }
        val mime = guessMime(safe, explicitMime)
        val filename = ensureExtension(safe, mime)

        val ext = filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Gallery use needs both the MIME type and the extension to agree: image/svg+xml with .svg
        // is neither an image nor a video here, so it goes to Downloads.
        val isImage =
                mime.startsWith("image/") &&
                        ext in setOf("png", "jpg", "jpeg", "webp", "gif")
        val isVideo =
                mime.startsWith("video/") &&
                        ext in setOf("mp4", "mov", "m4v", "mkv", "3gp")
        val useGallery = isImage || isVideo
        val folderLabel = if (useGallery) "Gallery" else "Downloads"

        // On Android 10 and later there are three stages, each tried only if the one before
        // returned null: the typed MediaStore collection, then the plain Downloads collection,
        // then the app's own folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            val galleryResult =
                    run {
                    var pendingUri: Uri? = null
                    try {
                        val collection =
                                when {
                                    isImage ->
                                            MediaStore.Images.Media.getContentUri(
                                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                            )
                                    isVideo ->
                                            MediaStore.Video.Media.getContentUri(
                                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                            )
                                    else ->
                                            MediaStore.Downloads.getContentUri(
                                                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                                            )
                                }
                        val relPath =
                                when {
                                    isImage -> "${Environment.DIRECTORY_PICTURES}/PrincipleSim"
                                    isVideo -> "${Environment.DIRECTORY_MOVIES}/PrincipleSim"
                                    else -> "${Environment.DIRECTORY_DOWNLOADS}/PrincipleSim"
                                }
                        val values =
                                ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                                    put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                                    // IS_PENDING 1 keeps the entry hidden from other apps until it
                                    // is set back to 0 after the write.
                                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                                }
                        // A failed insert returns null from this stage, which moves on to the
                        // Downloads stage.
                        val uri = resolver.insert(collection, values) ?: return@run null
                        pendingUri = uri
                        resolver.openOutputStream(uri)?.use { out ->
                            out.write(bytes)
                            out.flush()
                        }
                        val done =
                                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                        resolver.update(uri, done, null, null)
                        SavedResult(uri, null, folderLabel, filename, mime)
                    } catch (_: Exception) {
                        // A failed write leaves no hidden pending entry behind
                        pendingUri?.let { runCatching { resolver.delete(it, null, null) } }
                        null
                    }
                    }
            if (galleryResult != null) return galleryResult

            val downloadResult =
                    run {
                    var pendingUri: Uri? = null
                    try {
                        val dlValues =
                                ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                                    // This stage always files the item as application/octet-stream
                                    // at the top of Downloads with no subfolder, while the
                                    // returned result still carries the inferred MIME type.
                                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                                    put(
                                            MediaStore.MediaColumns.RELATIVE_PATH,
                                            Environment.DIRECTORY_DOWNLOADS
                                    )
                                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                                }
                        val uri =
                                resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, dlValues)
                                        ?: return@run null
                        pendingUri = uri
                        resolver.openOutputStream(uri)?.use { out ->
                            out.write(bytes)
                            out.flush()
                        }
                        val done =
                                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                        resolver.update(uri, done, null, null)
                        SavedResult(uri, null, "Downloads", filename, mime)
                    } catch (_: Exception) {
                        pendingUri?.let { runCatching { resolver.delete(it, null, null) } }
                        null
                    }
                    }
            if (downloadResult != null) return downloadResult

            // Last resort on newer releases: the app-specific external Downloads folder, or
            // internal filesDir when external storage is unavailable. A failed write here is not
            // caught and throws to the caller.
            val fallbackDir =
                    File(
                                    ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                            ?: ctx.filesDir,
                                    "PrincipleSim"
                            )
                            .apply { mkdirs() }
            val outFile = File(fallbackDir, filename)
            outFile.outputStream().use { it.write(bytes) }
            val fp =
                    try {
                        // Needs a FileProvider declared with the authority packageName +
                        // ".fileprovider" that covers this path; if it fails, the result keeps the
                        // file but has a null uri.
                        FileProvider.getUriForFile(
                                ctx,
                                "${ctx.applicationContext.packageName}.fileprovider",
                                outFile
                        )
                    } catch (_: Exception) {
                        null
                    }
            return SavedResult(fp, outFile, "Downloads", filename, mime)
        }

        // Before Android 10 the file is written straight into the public Pictures, Movies or
        // Downloads subfolder, then media-scanned so galleries list it. Any exception, such as a
        // denied write, falls through to the app-specific folder below.
        return try {
            val publicDir =
                    when {
                        isImage ->
                                File(
                                        Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_PICTURES
                                        ),
                                        "PrincipleSim"
                                )
                        isVideo ->
                                File(
                                        Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_MOVIES
                                        ),
                                        "PrincipleSim"
                                )
                        else ->
                                File(
                                        Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOWNLOADS
                                        ),
                                        "PrincipleSim"
                                )
                    }
            if (!publicDir.exists()) publicDir.mkdirs()
            val outFile = File(publicDir, filename)
            outFile.outputStream().use { it.write(bytes) }
            MediaScannerConnection.scanFile(ctx, arrayOf(outFile.absolutePath), arrayOf(mime), null)
            SavedResult(null, outFile, folderLabel, filename, mime)
        } catch (_: Exception) {
            null
        } ?: run {
            val fallbackDir =
                    File(
                                    ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                            ?: ctx.filesDir,
                                    "PrincipleSim"
                            )
                            .apply { mkdirs() }
            val outFile = File(fallbackDir, filename)
            outFile.outputStream().use { it.write(bytes) }
            SavedResult(null, outFile, "Downloads", filename, mime)
        }
    }

    /**
     * A blocking download that reads the whole body into memory. Cookie, Authorization and
     * User-Agent headers are sent only when non-blank.
     */
    fun downloadHttpToBytes(
            fullUrl: String,
            cookies: String?,
            userAgent: String?,
            bearerToken: String?,
    ): Pair<ByteArray, String?> {
        val conn = URL(fullUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.instanceFollowRedirects = true
        if (!cookies.isNullOrBlank()) {
            conn.setRequestProperty("Cookie", cookies)
        }
        if (!bearerToken.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $bearerToken")
        }
        if (!userAgent.isNullOrBlank()) {
            conn.setRequestProperty("User-Agent", userAgent)
        }
        conn.connect()
        val code = conn.responseCode
        // Only the media type is kept, so "text/html; charset=utf-8" becomes "text/html"; it is
        // null when the server sends no type.
        val contentType = conn.contentType?.substringBefore(";")?.trim()
        // Any non-2xx status throws, for example "HTTP 404", after disconnecting.
        if (code !in 200..299) {
            conn.disconnect()
            throw RuntimeException("HTTP $code")
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        return bytes to contentType
    }

    fun shareBytesViaSheet(
            activity: Activity,
            bytes: ByteArray,
            rawFilename: String,
            explicitMime: String?,
    ) {
        // Names are cleaned as in saveBytesToPublicMedia, but the blank-name fallback starts with
        // "share_".
        val cleanName = rawFilename.substringBefore("?").substringBefore("#")
        val safe =
                cleanName
                        .replace(Regex("[^a-zA-Z0-9._-]"), "_")
                        .trim()
                        .ifBlank { "share_${System.currentTimeMillis()}" }
        val mime = guessMime(safe, explicitMime)
        val filename = ensureExtension(safe, mime)
        // Files go to cacheDir/shared_out, and a later share with the same name overwrites the
        // file.
        val dir = File(activity.cacheDir, "shared_out").apply { mkdirs() }
        val tmp = File(dir, filename)
        tmp.outputStream().use { it.write(bytes) }
        val uri =
                FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        tmp,
                )
        // The read-permission flag lets the chosen app open the content URI. The file is written
        // on the calling thread, but the chooser is always started on the UI thread.
        val send =
                Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
        activity.runOnUiThread {
            activity.startActivity(Intent.createChooser(send, "Share $filename"))
        }
    }
}
