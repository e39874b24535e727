/*
 * Runs the web app inside a full-screen WebView and connects it to native Android features:
 * downloads, saves and shares of files, Google sign-in, session storage, background sync and the
 * push token. onCreate builds the view and registers the result launchers, and setupWebView
 * installs the settings, a JavaScript bridge named Android, and the navigation and chrome clients;
 * a script injected after each page load sends anchor downloads and blob data into that bridge.
 * Login results arrive by deep link, by polling on resume or by native sign-in callbacks. Each
 * stores the session, starts sync and pushes the session or credential to the page, keeping a
 * pending copy that onPageFinished or the consume methods hand over once. pageUrl is refreshed on
 * every main-frame page start and gates most bridge methods to app pages.
 */
package lab.liquidchat.online

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.ActionMode
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import org.json.JSONObject

/**
 * Holds the WebView, the popup dialog and the pending login values. These are touched from the UI
 * thread, from the thread that runs bridge calls, and from worker threads started for file work.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Start page when the launch intent has no usable target_url, and the prefix used to resolve
     * relative download URLs.
     */
    private val WEB_URL = "https://app.sample-host.example"
    private lateinit var webView: WebView
    /**
     * Set by onShowFileChooser and answered by the chooser launcher's result, which then clears
     * it. A non-null value means the page is still waiting for files.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered during onCreate because registerForActivityResult must run before the activity is
     * started. It is launched only from onShowFileChooser.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    // var so we can assign/null it from click handlers and onDismissListener
    var popupDialog: Dialog? = null

    // Session/credential waiting to be delivered to the page (also readable through the JS interface)
    private var pendingAuthSessionJson: String? = null
    /**
     * Both pending fields are cleared when handed over, either by onPageFinished on an app page or
     * by the consume methods. The direct evaluateJavascript deliveries leave them set, so a page
     * that missed the push can still collect the value.
     */
    private var pendingGoogleCredential: String? = null

    // URL of the page in the main frame, set as each page starts; the bridge serves app pages only
    @Volatile private var pageUrl = ""
    /**
     * Registered in onCreate before requestPermissionsUpfront runs. Launching an unregistered
     * launcher would throw.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    companion object {
        // Set in onResume and cleared in onPause; nothing in this class reads it.
        @Volatile var isInForeground = false

        // True while a real text field has focus; the selection toolbar is only allowed then
        @Volatile var isEditableFocused = false
    }

    /**
     * Order matters here. The launchers are registered before permissions are requested, and the
     * WebView is created and configured before anything loads. A saved state is restored instead
     * of loading a URL, so back history survives recreation.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Modern back-press handling (replaces deprecated onBackPressed override)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Checks run in a fixed order: an open popup first, then the page's own back hook,
            // then the WebView history, and finally the system default.
            override fun handleOnBackPressed() {
                // If a popup dialog WebView is open, close it
                if (popupDialog?.isShowing == true) {
                    popupDialog?.dismiss()
                    popupDialog = null
                    return
                }
                // Give the web app first dibs (e.g. close a modal/drawer) before leaving the page
                if (::webView.isInitialized) {
                    // evaluateJavascript is asynchronous, so the decision is made in its callback.
                    // The result is the JSON form of the returned value: a boolean true arrives as
                    // the text true and the string "true" arrives quoted.
                    webView.evaluateJavascript(
                        "window.__labHandleBack ? window.__labHandleBack() : false"
                    ) { result ->
                        val handled = result != null && (result.contains("true") || result == "\"true\"")
                        // A page without __labHandleBack makes the expression evaluate to false,
                        // so history navigation or exit follows.
                        if (!handled) {
                            if (webView.canGoBack()) webView.goBack()
                            else {
                                // Temporarily disable this callback to allow system back (exit app)
                                isEnabled = false
                                // With this callback disabled, the dispatcher falls through to the
                                // default behaviour, which finishes the activity. Re-enabling it
                                // keeps later presses coming here.
                                onBackPressedDispatcher.onBackPressed()
                                isEnabled = true
                            }
                        }
                    }
                } else {
                    // The WebView does not exist yet, so the press goes straight to the system
                    // default.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // Keep content inside the system bars and paint them dark
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // The bars use the same colour as the root container, so the area around the page looks
        // uniform.
        window.statusBarColor = Color.parseColor("#0a0a0f")
        window.navigationBarColor = Color.parseColor("#0a0a0f")
        // Turning the light appearance off gives light icons on the dark bars.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Besides creating channels, this resumes sync for a stored session and handles the launch
        // intent. It runs before the WebView exists, so the intent's target_url load is skipped
        // there. A deep-link login still stores the session and fills the pending fields, which
        // onPageFinished delivers later.
        createNotificationChannel()
        // Permission results are not used here.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { }

        // File chooser launcher
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // The result intent may carry several picks as clip data, a single pick as data,
                // or neither.
                val data = result.data
                val clipData = data?.clipData
                val singleUri = data?.data

                val uris: Array<Uri>? = when {
                    // Clip data wins when present, because a multi-select result can also set
                    // data.
                    clipData != null -> Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    singleUri != null -> arrayOf(singleUri)
                    else -> null
                }
                
                // WebView expects every chooser callback to be answered. An empty array reports
                // that no file was chosen.
                fileUploadCallback?.onReceiveValue(uris ?: arrayOf())
            } else {
                // A cancel or failed result also sends an empty array, so the page's file input is
                // not left waiting.
                fileUploadCallback?.onReceiveValue(arrayOf())
            }
            // Cleared so that a later chooser request does not answer a stale callback.
            fileUploadCallback = null
        }

        // Ask the needed permissions right away so later flows can run silently.
        requestPermissionsUpfront()

        // Root layout with dark background
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0a0a0f"))
        }

        webView = WebView(this).apply {
            // Fills the container, which is the only child of the content view.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        container.addView(webView)
        setContentView(container)

        setupWebView()
        // Only an app URL from the launch extra is accepted; anything else falls back to WEB_URL.
        // The extra is read here because the earlier handleIncomingIntent call ran before the
        // WebView existed and skipped its load.
        val startUrl = intent?.getStringExtra("target_url")?.takeIf { isAppUrl(it) } ?: WEB_URL
        if (savedInstanceState != null) {
            // Restores back history and the current page instead of starting fresh after the
            // activity is recreated.
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(startUrl)
        }
    }

    /**
     * Configures the WebView once, before the first load: settings, the Android bridge, the
     * download listener, the push-token hand-off and both clients. It requires webView to be
     * assigned already.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = true
                allowContentAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                // Together with javaScriptCanOpenWindowsAutomatically, this makes window.open go
                // through onCreateWindow instead of replacing the current page.
                setSupportMultipleWindows(true)

                // Pinch zoom without the on-screen zoom controls
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false

                // Cache settings
                cacheMode = WebSettings.LOAD_DEFAULT
                // An https page cannot load http subresources, so app pages stay fully on https.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                // Safe Browsing stays on
                javaScriptCanOpenWindowsAutomatically = true
                safeBrowsingEnabled = true

                // Strip the WebView markers from the user agent
                userAgentString = userAgentString
                    .replace("; wv", "")
                    .replace("Version/4.0 ", "")
            }

            // WebView calls @JavascriptInterface methods on its own background thread, so UI work
            // is posted with runOnUiThread or moved to a new Thread. Most methods first check
            // pageUrl with isAppUrl and return early or return an empty string when the current
            // page is not an app page.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun downloadFile(url: String, filename: String) {
                    if (!isAppUrl(pageUrl)) return
                    // downloadUrlDirectly reads WebView settings and shows a Toast, so it has to
                    // run on the UI thread.
                    runOnUiThread { downloadUrlDirectly(url, filename) }
                }

                @JavascriptInterface
                fun saveBase64File(base64Data: String, filename: String, mimeType: String?) {
                    if (!isAppUrl(pageUrl)) return
                    // Posted for the same reason as downloadFile; the decoding itself then runs on
                    // a worker thread inside saveBase64FileInternal.
                    runOnUiThread { saveBase64FileInternal(base64Data, filename, mimeType) }
                }

                @JavascriptInterface
                fun getFCMToken(): String {
                    // Returns an empty string on non-app pages and before the Firebase listener
                    // below has stored a token.
                    if (!isAppUrl(pageUrl)) return ""
                    // The push token lives in lab_prefs, separate from the session keys in
                    // app_prefs.
                    val prefs = getSharedPreferences("lab_prefs", MODE_PRIVATE)
                    return prefs.getString("fcm_token", "") ?: ""
                }

                @JavascriptInterface
                fun openExternalBrowser(url: String) {
                    // Sent as a generic view intent in a new task. Any failure, such as having no
                    // app for the URI, shows a toast instead of throwing into the page.
                    runOnUiThread {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        } catch (_: Exception) {
                            Toast.makeText(this@MainActivity, "Cannot open link", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                /** Lets the web app detect that it runs inside the Android app. */
                @JavascriptInterface
                fun isNativeApp(): Boolean = true

                /** Stores the session after a web login and starts background sync. */
                @JavascriptInterface
                fun onSessionLogin(token: String, userId: String) {
                    // A blank token is ignored, so an empty login cannot overwrite a stored
                    // session.
                    if (token.isBlank() || !isAppUrl(pageUrl)) return
                    // apply writes asynchronously. The values are visible in memory to later reads
                    // from these preferences right away.
                    getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                        .putString("session_token", token)
                        .putString("user_id", userId)
                        .apply()
                    LabSyncService.start(this@MainActivity)
                    FCMService.syncCurrentToken(this@MainActivity)
                }

                /** Clears the stored session and stops background sync. */
                @JavascriptInterface
                fun onSessionLogout() {
                    // Logout removes only the session keys; the push token in lab_prefs is kept.
                    if (!isAppUrl(pageUrl)) return
                    getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                        .remove("session_token")
                        .remove("user_id")
                        .apply()
                    LabSyncService.stop(this@MainActivity)
                }

                /**
                 * Starts native Google sign-in and reports the credential, a polled login or an
                 * error back to the page.
                 */
                @JavascriptInterface
                fun signInWithGoogle() {
                    // The helper is started on the UI thread. Its three callbacks handle a native
                    // credential, a login found by polling (applied like a deep link) and an error
                    // with a cancelled flag.
                    runOnUiThread {
                        NativeMediaAuthHelper.startGoogleSignIn(
                            this@MainActivity,
                            { credential ->
                                val q = JSONObject.quote(credential)
                                // JSONObject.quote turns the credential into a quoted, escaped
                                // JavaScript string literal, so it can be spliced into the script.
                                webView.evaluateJavascript(
                                    "window.__onNativeGoogleCredential && window.__onNativeGoogleCredential($q);",
                                    null,
                                )
                            },
                            { login ->
                                handlePolledOAuthPayload(login)
                            },
                            { err, cancelled ->
                                val payload = JSONObject()
                                    .put("error", err)
                                    .put("cancelled", cancelled)
                                    .toString()
                                // The payload is JSON object text and is used directly as a
                                // JavaScript object literal, for example
                                // {"error":"x","cancelled":true}.
                                webView.evaluateJavascript(
                                    "window.__onNativeGoogleError && window.__onNativeGoogleError($payload);",
                                    null,
                                )
                            },
                        )
                    }
                }

                /** Returns and clears the pending auth session JSON. */
                @JavascriptInterface
                fun consumePendingAuthSession(): String {
                    // Read-and-clear: the first call returns the stored JSON and later calls
                    // return an empty string until a new login sets it again.
                    if (!isAppUrl(pageUrl)) return ""
                    val v = pendingAuthSessionJson ?: ""
                    pendingAuthSessionJson = null
                    return v
                }

                /** Returns and clears the pending Google credential. */
                @JavascriptInterface
                fun consumePendingGoogleCredential(): String {
                    // Same read-and-clear rule as the session, applied to the raw credential
                    // string.
                    if (!isAppUrl(pageUrl)) return ""
                    val v = pendingGoogleCredential ?: ""
                    pendingGoogleCredential = null
                    return v
                }

                /** Begin a large binary save/share — returns transfer id for chunked append. */
                @JavascriptInterface
                fun beginFileTransfer(filename: String, mimeType: String?): String =
                    if (isAppUrl(pageUrl)) NativeMediaAuthHelper.beginTransfer(this@MainActivity, filename, mimeType) else ""

                /** Append a base64 chunk to a transfer. */
                @JavascriptInterface
                @Throws(IOException::class)
                fun appendFileChunk(xferId: String, base64Chunk: String) {
                    // The injected transfer loop calls this once per chunk, in order, after
                    // beginFileTransfer has returned the id.
                    NativeMediaAuthHelper.appendTransferChunk(xferId, base64Chunk)
                }

                /** Finish transfer: mode=share opens the share sheet; anything else saves to public media. */
                @JavascriptInterface
                fun finishFileTransfer(xferId: String, mode: String?) {
                    // Runs on a new thread because the whole file is handled as one byte array,
                    // which can be large.
                    Thread {
                        try {
                            // A null result, for example from an unknown id, ends the thread
                            // without a message.
                            val tr = NativeMediaAuthHelper.takeTransferBytes(xferId) ?: return@Thread
                            val (bytes, filename, mime) = tr
                            // Only the exact mode "share" opens the share sheet. The page script
                            // passes "save" by default, and any other value also saves.
                            if (mode == "share") {
                                NativeMediaAuthHelper.shareBytesViaSheet(this@MainActivity, bytes, filename, mime)
                            } else {
                                val saved = NativeMediaAuthHelper.saveBytesToPublicMedia(
                                    this@MainActivity, bytes, filename, mime,
                                )
                                // Toasts must be shown on the UI thread, so the result is posted
                                // back from the worker thread.
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "Saved to ${saved.folderLabel}: ${saved.filename}",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from reading, sharing or saving ends up here and shows
                            // its message.
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Save failed: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }.start()
                }

                /** The web app reports whether a real text field is focused, so we only allow the
                 *  selection toolbar there and keep it hidden elsewhere. */
                @JavascriptInterface
                fun setEditableFocus(focused: Boolean) {
                    // Written by the injected focusin and focusout handlers and read by
                    // onActionModeStarted.
                    isEditableFocused = focused
                }

                @JavascriptInterface
                fun shareBase64File(base64Data: String, filename: String, mimeType: String?) {
                    // Run the decoding off the JS/UI thread
                    Thread {
                        try {
                            var mime = mimeType
                            // For a data URL the MIME type is read from its header:
                            // "data:image/png;base64,AAA" gives "image/png". A header like
                            // "data:;base64,AAA" gives an empty string, which has no slash and
                            // becomes null.
                            if (mime.isNullOrBlank() && base64Data.startsWith("data:")) {
                                mime = base64Data.substringAfter("data:").substringBefore(";")
                                if (!mime.contains("/")) mime = null
                            }
                            // Everything up to the first comma is dropped, so
                            // "data:image/png;base64,AAA" becomes "AAA". Plain base64 has no comma
                            // and passes through unchanged.
                            val cleanBase64 = if (base64Data.contains(",")) {
                                base64Data.substringAfter(",")
                            } else base64Data
                            // Base64.DEFAULT accepts line breaks. Invalid input throws
                            // IllegalArgumentException, which the catch below turns into a toast.
                            val bytes = Base64.decode(cleanBase64, Base64.DEFAULT)
                            NativeMediaAuthHelper.shareBytesViaSheet(this@MainActivity, bytes, filename, mime)
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Share failed: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                }

                /** Starts the sync service and queues a one-off sync. */
                @JavascriptInterface
                fun triggerSyncNow() {
                    // Starts the long-running service and also queues a one-off worker run.
                    LabSyncService.start(this@MainActivity)
                    LabSyncWorker.enqueueOneShot(this@MainActivity)
                }
            }, "Android")

            // Set download listener
            setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                // Downloads the WebView cannot display take the same path as bridge downloads. The
                // file name is guessed from the URL, Content-Disposition and MIME type.
                downloadUrlDirectly(url, filename)
            }

            // Fetch the FCM token, store it and pass it to the page
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The token is stored and posted even when the page has not loaded yet. A page
                    // that misses the message can read it later through getFCMToken.
                    val token = task.result
                    // Save locally
                    val prefs = getSharedPreferences("lab_prefs", MODE_PRIVATE)
                    // Kept under fcm_token in lab_prefs, the key getFCMToken reads.
                    prefs.edit().putString("fcm_token", token).apply()
                    
                    // Firebase may call this listener on another thread, and WebView calls must
                    // run on the UI thread.
                    runOnUiThread {
                        webView.evaluateJavascript(
                            "window.postMessage({type: 'FCM_TOKEN', token: '$token'}, '*');",
                            null
                        )
                    }
                }
            }

            // WebViewClient for page navigation and intercepting intents and APK downloads
            webViewClient = object : WebViewClient() {
                // Called for main-frame loads only, so pageUrl tracks the top-level page that the
                // bridge checks.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // A null URL becomes an empty string, which isAppUrl rejects because it has no
                    // https scheme.
                    pageUrl = url ?: ""
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // The script runs after every page load and is guarded by an element id and
                    // window flags, so running it twice in one document adds nothing. Its CSS
                    // turns off selection and the long-press callout except in inputs, textareas,
                    // contenteditable and data-allow-select elements, and it hides APK download
                    // elements. Its focus handlers report editable focus to the bridge. Focusout
                    // waits 60 ms so that document.activeElement already points at the newly
                    // focused element.
                    super.onPageFinished(view, url)
                    // Injected shell: blocks text selection outside editable fields and routes
                    // downloads/shares through the Android bridge.
                    val psNativePolyfill = (
                        "(function() {\n" +
                        "    window.__IS_NATIVE_APP__ = true;\n" +
                        "    if (!document.getElementById('ps-native-css')) {\n" +
                        "        var st = document.createElement('style');\n" +
                        "        st.id = 'ps-native-css';\n" +
                        "        st.textContent = 'html, body, body * { -webkit-user-select: none !important; user-select: none !important; -webkit-touch-callout: none !important; } " +
                        "input, textarea, [contenteditable=\"true\"], [data-allow-select=\"true\"] { -webkit-user-select: text !important; user-select: text !important; -webkit-touch-callout: default !important; } " +
                        "[data-apk-download], .apk-download-only-web { display: none !important; }';\n" +
                        "        (document.head || document.documentElement).appendChild(st);\n" +
                        "    }\n" +
                        "    if (!window.__psSelectGuard) {\n" +
                        "        window.__psSelectGuard = true;\n" +
                        // Block text-selection UI outside real editable fields.
                        "        var isEdit = function(el) { return !!(el && (/^(INPUT|TEXTAREA)$/i.test(el.tagName) || el.isContentEditable)); };\n" +
                        "        document.addEventListener('selectstart', function(e) {\n" +
                        "            if (!isEdit(e.target)) { e.preventDefault(); }\n" +
                        "        }, true);\n" +
                        // Tell native whether a real text field is focused, so the selection
                        // toolbar is only shown there.
                        "        document.addEventListener('focusin', function(e) {\n" +
                        "            if (window.Android && window.Android.setEditableFocus) window.Android.setEditableFocus(isEdit(e.target));\n" +
                        "        }, true);\n" +
                        "        document.addEventListener('focusout', function() {\n" +
                        "            setTimeout(function() {\n" +
                        "                if (window.Android && window.Android.setEditableFocus) window.Android.setEditableFocus(isEdit(document.activeElement));\n" +
                        "            }, 60);\n" +
                        "        }, true);\n" +
                        "    }\n" +
                        "    if (!window.__androidChunkedTransfer) {\n" +
                        "        window.__androidChunkedTransfer = async function(blobOrUrl, filename, mime, mode) {\n" +
                        "            try {\n" +
                        "                var b = blobOrUrl;\n" +
                        "                if (typeof blobOrUrl === 'string') {\n" +
                        "                    var resp = await fetch(blobOrUrl);\n" +
                        "                    b = await resp.blob();\n" +
                        "                }\n" +
                        "                var finalMime = mime || (b && b.type) || 'application/octet-stream';\n" +
                        "                var finalName = filename || ('principlesim_' + Date.now());\n" +
                        "                if (window.Android && window.Android.beginFileTransfer && b && typeof b.arrayBuffer === 'function') {\n" +
                        "                    var xferId = window.Android.beginFileTransfer(finalName, finalMime);\n" +
                        "                    var buf = new Uint8Array(await b.arrayBuffer());\n" +
                        "                    var CHUNK = 196608;\n" +
                        "                    for (var off = 0; off < buf.length; off += CHUNK) {\n" +
                        "                        var sub = buf.subarray(off, Math.min(off + CHUNK, buf.length));\n" +
                        "                        var bin = '';\n" +
                        "                        for (var j = 0; j < sub.length; j++) bin += String.fromCharCode(sub[j]);\n" +
                        "                        window.Android.appendFileChunk(xferId, btoa(bin));\n" +
                        "                    }\n" +
                        "                    window.Android.finishFileTransfer(xferId, mode || 'save');\n" +
                        "                    return true;\n" +
                        "                }\n" +
                        "                var fr = new FileReader();\n" +
                        "                fr.onloadend = function() {\n" +
                        "                    if (!window.Android) return;\n" +
                        "                    if (mode === 'share' && window.Android.shareBase64File) window.Android.shareBase64File(String(fr.result || ''), finalName, finalMime);\n" +
                        "                    else if (window.Android.saveBase64File) window.Android.saveBase64File(String(fr.result || ''), finalName, finalMime);\n" +
                        "                };\n" +
                        "                fr.readAsDataURL(b);\n" +
                        "                return true;\n" +
                        "            } catch (e) { return false; }\n" +
                        "        };\n" +
                        "        var origClick = HTMLAnchorElement.prototype.click;\n" +
                        "        HTMLAnchorElement.prototype.click = function() {\n" +
                        "            try {\n" +
                        "                var href = this.getAttribute('href') || this.href || '';\n" +
                        "                if ((this.hasAttribute('download') || href.indexOf('blob:') === 0 || href.indexOf('data:') === 0) && href) {\n" +
                        "                    var fn = this.getAttribute('download') || 'principlesim-export';\n" +
                        "                    if (href.indexOf('blob:') === 0 || href.indexOf('data:') === 0) {\n" +
                        "                        window.__androidChunkedTransfer(href, fn, '', 'save');\n" +
                        "                        return;\n" +
                        "                    }\n" +
                        "                    if (window.Android && window.Android.downloadFile) {\n" +
                        "                        window.Android.downloadFile(href, fn);\n" +
                        "                        return;\n" +
                        "                    }\n" +
                        "                }\n" +
                        "            } catch (e) {}\n" +
                        "            return origClick.apply(this, arguments);\n" +
                        "        };\n" +
                        "    }\n" +
                        "})();"
                    )
                    // __androidChunkedTransfer turns a blob, or a URL fetched into a blob, into
                    // base64 chunks sent through begin, append and finish. Without
                    // beginFileTransfer it falls back to a data URL passed to shareBase64File or
                    // saveBase64File. The patched HTMLAnchorElement click sends blob: and data:
                    // links into that transfer, and other links with a download attribute to
                    // downloadFile. It affects only script calls to click(); taps go through
                    // normal navigation.
                    view?.evaluateJavascript(psNativePolyfill, null)
                    
                    // Deliver a pending session to the page, if it is an app page
                    val pendingSession = pendingAuthSessionJson
                    // Delivered only on app pages and cleared before posting, so later page loads
                    // do not repeat it. The value is JSON object text, inserted as an object
                    // literal 300 ms after load.
                    if (pendingSession != null && isAppUrl(pageUrl)) {
                        pendingAuthSessionJson = null
                        view?.postDelayed({
                            view.evaluateJavascript(
                                "window.__onNativeAuthSession && window.__onNativeAuthSession($pendingSession);",
                                null
                            )
                        }, 300)
                    }
                    
                    val pendingCred = pendingGoogleCredential
                    // Same hand-off for the credential, which is quoted as a string literal before
                    // splicing.
                    if (pendingCred != null && isAppUrl(pageUrl)) {
                        pendingGoogleCredential = null
                        val qCred = JSONObject.quote(pendingCred)
                        view?.postDelayed({
                            view.evaluateJavascript(
                                "window.__onNativeGoogleCredential && window.__onNativeGoogleCredential($qCred);",
                                null
                            )
                        }, 300)
                    }
                }

                // Checks run in order: deep link, Google sign-in, APK file, foreign host. Only
                // links that pass all of them load inside the WebView.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Only top-level navigations are handled here
                    if (request != null && !request.isForMainFrame) return false
                    // A null request skips the main-frame check above and is not overridden here.
                    val url = request?.url?.toString() ?: return false

                    // Handle app deep links
                    if (url.startsWith("principlesim://")) {
                        // App-scheme links are handled in place through the same routine as
                        // incoming intents, so auth results apply without leaving the page.
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                        handleIncomingIntent(intent)
                        return true
                    }

                    // Google sign-in pages open in a Custom Tab
                    if (url.contains("accounts.google.com") || url.contains("google.com/o/oauth2")) {
                        // These strings are matched anywhere in the full URL. A match opens the
                        // helper's Custom Tab flow and the WebView does not load the page.
                        NativeMediaAuthHelper.launchCustomTabsGoogle(this@MainActivity, "web")
                        return true
                    }

                    // Intercept APK downloads and show a toast on mobile
                    if (url.endsWith(".apk")) {
                        // endsWith tests the whole URL, so "x.apk" is caught but "x.apk?v=2" is
                        // not.
                        Toast.makeText(
                            this@MainActivity,
                            "You are already using the Android app.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return true
                    }

                    // Handle external links: any host other than the app's domain (blob: URLs by their origin)
                    val host = url.removePrefix("blob:").toUri().host?.lowercase() ?: ""
                    if (host != "sample-host.example" && !host.endsWith(".sample-host.example")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                            // Any exception, such as having no app for the URI, is ignored. The
                            // link is still consumed, so nothing loads in the WebView.
                            startActivity(intent)
                        } catch (_: Exception) {}
                        return true
                    }

                    // False lets the WebView load the URL itself.
                    return false
                }
            }

            // Handles window.open popups, the file chooser, and alert and confirm dialogs with
            // native UI.
            webChromeClient = object : WebChromeClient() {

                // Open window.open() popups in a full-screen dialog WebView
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // The popup gets its own WebView in a full-screen Dialog. It shares the main
                    // user agent but not the bridge or the injected script.
                    return try {
                        val popupWebView = WebView(this@MainActivity).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.setSupportZoom(true)
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            // Same user agent as the main WebView
                            settings.userAgentString = webView.settings.userAgentString
                            // When the popup's page calls window.close, the dialog is dismissed,
                            // and its dismiss listener destroys the popup WebView.
                            webChromeClient = object : WebChromeClient() {
                                override fun onCloseWindow(window: WebView?) {
                                    popupDialog?.dismiss()
                                    popupDialog = null
                                }
                            }
                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): Boolean {
                                    // Google and app URLs, matched as substrings, stay in the
                                    // popup so a sign-in flow can finish there.
                                    val u = request?.url?.toString() ?: return false
                                    // Keep Google and app URLs in the popup
                                    if (u.contains("accounts.google.com") || u.contains("google.com") ||
                                        u.contains("sample-host.example") || u.contains("app.sample-host.example")) return false
                                    // Other links open externally
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, u.toUri()))
                                    } catch (_: Exception) {}
                                    // Returning true stops the popup from loading the URL after it
                                    // has been handed to another app.
                                    return true
                                }
                            }
                        }
                        val dialog = Dialog(
                            this@MainActivity,
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen
                        )
                        dialog.setContentView(popupWebView)
                        // Every way of closing the dialog, whether the back handler, window.close
                        // or a system dismiss, ends here. The popup WebView is destroyed and the
                        // field is cleared.
                        dialog.setOnDismissListener {
                            try { popupWebView.destroy() } catch (_: Exception) {}
                            popupDialog = null
                        }
                        dialog.show()
                        // Set after show so the back handler can find and dismiss the open popup.
                        popupDialog = dialog

                        // Connect the popup WebView to the requesting WebView
                        val transport = resultMsg?.obj as? WebView.WebViewTransport
                        // The requesting WebView is bound to the popup only once the transport
                        // holds the new WebView and the message is sent.
                        transport?.webView = popupWebView
                        resultMsg?.sendToTarget()
                        true
                    } catch (e: Exception) {
                        // Returning false tells the WebView that no window was created.
                        Log.e("PrincipleSim", "onCreateWindow error", e)
                        false
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // The WebView waits on every callback. An older request still open is answered
                    // with null, which cancels it, before the new one replaces it.
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = filePathCallback
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // Any MIME type is offered; the page's accept types in fileChooserParams
                        // are not applied.
                        type = "*/*"
                    }
                    return try {
                        // The chooser wrapper lets the user pick which app supplies the file.
                        fileChooserLauncher.launch(Intent.createChooser(intent, "Select File"))
                        true
                    } catch (_: ActivityNotFoundException) {
                        // Returning false means the WebView will not wait on this callback, so the
                        // field is cleared without answering it.
                        fileUploadCallback = null
                        false
                    }
                }

                override fun onJsAlert(
                    view: WebView?, url: String?, message: String?, result: JsResult?
                ): Boolean {
                    // The dialog cannot be cancelled, so OK is the only way out and the JsResult
                    // is always confirmed. Returning true keeps the WebView's own dialog from
                    // appearing.
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("PrincipleSim Lab")
                        .setMessage(message)
                        .setPositiveButton("OK") { _, _ -> result?.confirm() }
                        .setCancelable(false)
                        .show()
                    return true
                }

                override fun onJsConfirm(
                    view: WebView?, url: String?, message: String?, result: JsResult?
                ): Boolean {
                    // OK makes window.confirm return true and Cancel makes it return false. With
                    // cancelling disabled, one of the two always settles the result.
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("PrincipleSim Lab")
                        .setMessage(message)
                        .setPositiveButton("OK") { _, _ -> result?.confirm() }
                        .setNegativeButton("Cancel") { _, _ -> result?.cancel() }
                        .setCancelable(false)
                        .show()
                    return true
                }
            }
        }
    }

    /**
     * Collects only permissions not yet granted: notifications on Android 13 and above, and legacy
     * storage up to Android 10. No dialog appears when the list is empty.
     */
    private fun requestPermissionsUpfront() {
        val needed = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        // Legacy storage permission only up to Android 10.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    // ── Selection toolbar ───────────────────────────────────────────────────

    override fun onActionModeStarted(mode: ActionMode?) {
        // Only show the native selection toolbar while a real text field has focus
        if (!isEditableFocused) {
            // Finishing the mode at once removes the toolbar, for example after a long press on
            // page text while no editable element has focus.
            mode?.finish()
            return
        }
        // The toolbar is shown normally only while the injected script reports a focused editable
        // element.
        super.onActionModeStarted(mode)
    }

    override fun onResume() {
        super.onResume()
        // The flag is raised before the WebView resumes and the OAuth poll starts.
        isInForeground = true
        if (::webView.isInitialized) {
            // Resumes the WebView after onPause paused it; the isInitialized guard keeps this from
            // failing before onCreate has built it.
            webView.onResume()
        }
        // Pick up a pending OAuth result if one is waiting
        NativeMediaAuthHelper.pollOAuthOnceIfPending(
            this,
            { login -> handlePolledOAuthPayload(login) },
            { err ->
                val qErr = JSONObject.quote(err)
                // The error is quoted and sent as {error:"..."}, the same shape the deep-link
                // error path uses.
                if (::webView.isInitialized) {
                    webView.evaluateJavascript(
                        "window.__onNativeGoogleError && window.__onNativeGoogleError({error:$qErr});",
                        null,
                    )
                }
            },
        )
    }

    /** Apply a polled login/OAuth payload the same way deep links do. */
    private fun handlePolledOAuthPayload(login: JSONObject) {
        // The nonce is cleared first. A token then takes priority over a credential, and a payload
        // with neither changes nothing else. For example, {"token":"t","user":{"id":"42"}} stores
        // session_token t and user_id 42.
        NativeMediaAuthHelper.clearActiveOAuthNonce()
        val token = login.optString("token", "")
        if (token.isNotBlank()) {
            val user = login.optJSONObject("user")
            val userId = user?.optString("id", "") ?: ""
            getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                .putString("session_token", token)
                .putString("user_id", userId)
                .apply()
            LabSyncService.start(this)
            FCMService.syncCurrentToken(this)
            // The payload is rebuilt with only token and user. When user is missing, put with a
            // null value leaves the key out, giving {"token":"t"}.
            val payload = JSONObject().put("token", token).put("user", user).toString()
            // Kept as a fallback so onPageFinished or consumePendingAuthSession can still deliver
            // it if the page's handler is not defined yet.
            pendingAuthSessionJson = payload
            // Callers may be on a worker thread, and WebView calls must run on the UI thread.
            runOnUiThread {
                if (::webView.isInitialized) {
                    webView.evaluateJavascript(
                        "window.__onNativeAuthSession && window.__onNativeAuthSession($payload);",
                        null,
                    )
                    // The session is sent twice, at once and again 450 ms later, so the page's
                    // handler may run twice for one login.
                    webView.postDelayed({
                        webView.evaluateJavascript(
                            "window.__onNativeAuthSession && window.__onNativeAuthSession($payload);",
                            null,
                        )
                    }, 450)
                }
            }
            return
        }
        val cred = login.optString("credential", "")
        if (cred.isNotBlank()) {
            // Same pending-plus-double-delivery path as the session, carrying the raw credential.
            pendingGoogleCredential = cred
            val qCred = JSONObject.quote(cred)
            runOnUiThread {
                if (::webView.isInitialized) {
                    webView.evaluateJavascript(
                        "window.__onNativeGoogleCredential && window.__onNativeGoogleCredential($qCred);",
                        null,
                    )
                    webView.postDelayed({
                        webView.evaluateJavascript(
                            "window.__onNativeGoogleCredential && window.__onNativeGoogleCredential($qCred);",
                            null,
                        )
                    }, 450)
                }
            }
        }
    }

    override fun onPause() {
        // The flag is cleared and the WebView paused before super.onPause.
        isInForeground = false
        if (::webView.isInitialized) {
            webView.onPause()
        }
        super.onPause()
    }

    /**
     * Handles intents that arrive while the activity is running: a target_url extra
     * and app-scheme auth deep links.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so later reads see the newest intent instead of the launch one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * A target_url extra loads only when it is an app URL and the WebView exists. An app-scheme
     * link counts as an auth result when its host is auth or its path contains auth.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        // URL passed as an extra
        val notifUrl = intent.getStringExtra("target_url")
        if (!notifUrl.isNullOrBlank() && isAppUrl(notifUrl) && ::webView.isInitialized) {
            webView.loadUrl(notifUrl)
        }

        // From Custom URI scheme
        val data = intent.data
        if (data != null && data.scheme.equals("principlesim", ignoreCase = true)) {
            if (data.host.equals("auth", ignoreCase = true) || data.path?.contains("auth") == true) {
                NativeMediaAuthHelper.clearActiveOAuthNonce()
                val token = data.getQueryParameter("token")
                val err = data.getQueryParameter("error")
                if (!err.isNullOrBlank()) {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, err, Toast.LENGTH_SHORT).show()
                        val qErr = JSONObject.quote(err)
                        if (::webView.isInitialized) {
                            webView.evaluateJavascript(
                                "window.__onNativeGoogleError && window.__onNativeGoogleError({error:$qErr});",
                                null,
                            )
                        }
                    }
                } else if (!token.isNullOrBlank()) {
                    // Only session_token is written here; user_id keeps whatever value it had
                    // before.
                    getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                        .putString("session_token", token).apply()
                    LabSyncService.start(this)
                    FCMService.syncCurrentToken(this)
                    // The payload is JSON with only the token, for example {"token":"abc"}.
                    val payload = JSONObject().put("token", token).toString()
                    pendingAuthSessionJson = payload
                    runOnUiThread {
                        if (::webView.isInitialized) {
                            webView.evaluateJavascript(
                                "window.__onNativeAuthSession && window.__onNativeAuthSession($payload);",
                                null,
                            )
                            // Deliver again shortly after in case the page was not ready yet.
                            webView.postDelayed({
                                webView.evaluateJavascript(
                                    "window.__onNativeAuthSession && window.__onNativeAuthSession($payload);",
                                    null,
                                )
                            }, 450)
                        }
                    }
                } else {
                    // Reached only when there is neither an error nor a token. A blank or missing
                    // credential does nothing beyond clearing the nonce.
                    val credential = data.getQueryParameter("credential")
                    if (!credential.isNullOrBlank()) {
                        pendingGoogleCredential = credential
                        val qCred = JSONObject.quote(credential)
                        runOnUiThread {
                            if (::webView.isInitialized) {
                                webView.evaluateJavascript(
                                    "window.__onNativeGoogleCredential && window.__onNativeGoogleCredential($qCred);",
                                    null,
                                )
                                webView.postDelayed({
                                    webView.evaluateJavascript(
                                        "window.__onNativeGoogleCredential && window.__onNativeGoogleCredential($qCred);",
                                        null,
                                    )
                                }, 450)
                            }
                        }
                    }
                }
            }
        }
    }

    /** True for https URLs on the app's own host, the only pages that get the Android bridge. */
    private fun isAppUrl(url: String): Boolean {
        val uri = try { url.toUri() } catch (_: Exception) { return false }
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        return host == "sample-host.example" || host.endsWith(".sample-host.example")
    }

    /**
     * Besides creating the channel, this calls the helper's channel setup, restarts sync when a
     * session token is stored, and handles the launch intent.
     */
    private fun createNotificationChannel() {
        LabNotificationHelper.ensureChannels(this)
        // Resume background sync if already signed in.
        val tok = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("session_token", null)
        if (!tok.isNullOrBlank()) {
            LabSyncService.start(this)
        }
        // Handle the launch intent (deep link or target_url extra)
        handleIncomingIntent(intent)

        // Creating a channel whose id already exists does not change its importance, so repeated
        // launches keep any settings the user changed.
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "principlesim_lab_channel",
            "PrincipleSim Lab",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "PrincipleSim Lab notifications and lab updates"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Three routes by URL form. data: URLs are decoded natively. blob: URLs are read inside the
     * page, since only the page can open them. Anything else is fetched natively with the
     * WebView's cookies, user agent and stored session.
     */
    private fun downloadUrlDirectly(url: String, filename: String) {
        // data: URLs are decoded natively; blob: URLs go through the page's chunked transfer bridge
        if (url.startsWith("data:")) {
            saveBase64FileInternal(url, filename, null)
            return
        }
        if (url.startsWith("blob:")) {
            // Both values are quoted so they can be spliced into the script as string literals.
            val qUrl = JSONObject.quote(url)
            val qName = JSONObject.quote(filename)
            runOnUiThread {
                webView.evaluateJavascript(
                    """
                    (function(){
                        if (window.__androidChunkedTransfer) { window.__androidChunkedTransfer($qUrl, $qName, '', 'save'); return; }
                        fetch($qUrl).then(function(r){ return r.blob(); }).then(function(b){ var fr = new FileReader(); fr.onload = function(){ window.Android && window.Android.saveBase64File(fr.result, $qName, b.type || ""); }; fr.readAsDataURL(b); });
                    })();
                """.trimIndent(),
                    null,
                )
            }
            // Nothing more happens natively for blob URLs; the page calls back through the bridge
            // with the data.
            return
        }

        // Resolve relative URL against the app origin
        val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url
            else if (url.startsWith("/")) "$WEB_URL$url"
            else "$WEB_URL/$url"

        // The session token, cookies and user agent are read here on the UI thread, because
        // WebView settings must be read there and not from the worker.
        val sessionTok = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("session_token", null)
        val cookieStr = CookieManager.getInstance().getCookie(fullUrl)
        val ua = webView.settings.userAgentString
        Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show()

        // The network fetch and file write run on a new thread. Every outcome ends with a toast
        // posted back to the UI thread.
        Thread {
            try {
                val (bytes, contentType) = NativeMediaAuthHelper.downloadHttpToBytes(
                    fullUrl, cookieStr, ua, sessionTok,
                )
                val saved = NativeMediaAuthHelper.saveBytesToPublicMedia(
                    this, bytes, filename, contentType,
                )
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Saved to ${saved.folderLabel}: ${saved.filename}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Parses MIME type and data the same way shareBase64File does, then saves to public media
     * instead of sharing. Decode and save failures both show a Save failed toast.
     */
    private fun saveBase64FileInternal(base64Data: String, filename: String, mimeType: String?) {
        Thread {
            try {
                var mime = mimeType
                if (mime.isNullOrBlank() && base64Data.startsWith("data:")) {
                    mime = base64Data.substringAfter("data:").substringBefore(";")
                    if (!mime.contains("/")) mime = null
                }
                val cleanBase64 = if (base64Data.contains(",")) {
                    base64Data.substringAfter(",")
                } else base64Data
                val bytes = Base64.decode(cleanBase64, Base64.DEFAULT)
                val saved = NativeMediaAuthHelper.saveBytesToPublicMedia(
                    this, bytes, filename, mime,
                )
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Saved to ${saved.folderLabel}: ${saved.filename}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
