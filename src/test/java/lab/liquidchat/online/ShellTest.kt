/*
 * Tests MainActivity's WebView shell: back handling, URL routing, page-finish injection, popup
 * windows, the file chooser, JavaScript dialogs and the text-selection toolbar. Client callbacks
 * are invoked directly on the shadow's WebViewClient and WebChromeClient, standing in for the
 * WebView. Results are read from recorded calls, started activities, toasts and dialogs.
 * Asynchronous answers, such as the evaluateJavascript callback, are supplied by hand. This pins
 * down the order in which the activity must react.
 */
package lab.liquidchat.online

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startHost()
    }

    /**
     * A minimal request for shouldOverrideUrlLoading. Only the URL and the main-frame flag vary
     * between cases.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun backClosesPopupThenAsksPageThenHistoryThenLeaves() {
        val activity = launch()
        val web = activity.web()
        // onCreateWindow with a WebViewTransport message opens the popup dialog. The first back
        // press closes it and clears popupDialog.
        web.webChromeClient.onCreateWindow(activity.webView(), false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, activity.webView().WebViewTransport()))
        val popup = activity.popupDialog!!
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(popup.isShowing)
        assertNull(activity.popupDialog)

        // With no popup, back asks the page's back hook. An answer of "true" means the page
        // handled it, so the WebView does not go back.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.__labHandleBack ? window.__labHandleBack() : false", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)

        // The page answers "false" and history exists, so the WebView goes back once and the
        // activity stays open.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // With neither the page nor history handling back, the activity finishes.
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun urlRoutingAndExternalBrowser() {
        val activity = launch()
        val wv = activity.webView()
        val client = activity.web().webViewClient
        val started = shadowOf(activity).apply { clearNextStartedActivities() }

        // An auth deep link inside the WebView is intercepted, and its token is stored as the
        // session.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("principlesim://auth?token=t-deep")))
        assertEquals("t-deep", app.getSharedPreferences("app_prefs", 0).getString("session_token", null))

        // A Google OAuth page is not loaded in place. The mobile OAuth start page is opened
        // externally instead, with the app and a nonce.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://accounts.google.com/o/oauth2/auth")))
        assertTrue(started.nextStartedActivity.dataString!!.startsWith("${NativeMediaAuthHelper.MOBILE_OAUTH_START}?app=lab&nonce="))

        // An APK link on the app host is blocked and a toast is shown instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://app.sample-host.example/app.apk")))
        assertEquals("You are already using the Android app.", ShadowToast.getTextOfLatestToast())

        // A host that only begins with the app host's name, with the app host in its path, still
        // counts as external and opens in a browser.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://sample-host.example.news.example/app.sample-host.example")))
        assertEquals("https://sample-host.example.news.example/app.sample-host.example", started.nextStartedActivity.dataString)
        // Any other main-frame URL leaves the WebView through an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://news.example/story")))
        assertEquals(Intent.ACTION_VIEW, started.peekNextStartedActivity().action)
        assertEquals("https://news.example/story", started.nextStartedActivity.dataString)

        // App URLs and sub-frame requests load in place, and no activity is started for them.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://app.sample-host.example/lab")))
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://ads.example/frame", mainFrame = false)))
        assertNull(started.peekNextStartedActivity())

        activity.bridge("openExternalBrowser", "https://docs.example/help")
        assertEquals("https://docs.example/help", started.nextStartedActivity.dataString)
        // checkActivities(true) makes Robolectric reject intents that no activity resolves. The
        // second open therefore fails and shows the error toast.
        shadowOf(app).checkActivities(true)
        activity.bridge("openExternalBrowser", "https://docs.example/help")
        assertEquals("Cannot open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageFinishInjectsShellAndDeliversPendingSession() {
        // The token from the launch link stays pending until an app page has finished loading.
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("principlesim://auth?token=t-launch"))
        val activity = launch(deepLink)
        val web = activity.web()
        // While the page is on another host, the bridge's consume call returns empty. The pending
        // session is kept for the app page, yet the shell script is still injected.
        activity.pageStarted("https://news.example/")
        web.webViewClient.onPageFinished(activity.webView(), "https://news.example/")
        // Advancing the main looper by 300 ms runs any delivery that onPageFinished posted with a
        // delay.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals("", activity.bridge("consumePendingAuthSession"))
        assertTrue(web.lastEvaluatedJavascript.contains("window.__IS_NATIVE_APP__ = true;"))
        // Back on the app URL, the finish injects the shell again. After the delay the pending
        // session goes to the page hook, leaving nothing to consume.
        activity.pageStarted()
        web.webViewClient.onPageFinished(activity.webView(), "https://app.sample-host.example")
        assertTrue(web.lastEvaluatedJavascript.contains("window.__IS_NATIVE_APP__ = true;"))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals("window.__onNativeAuthSession && window.__onNativeAuthSession({\"token\":\"t-launch\"});", web.lastEvaluatedJavascript)
        assertEquals("", activity.bridge("consumePendingAuthSession"))
        assertEquals(true, activity.bridge("isNativeApp"))
    }

    @Test
    fun popupWindowGetsItsWebViewAndClosesItself() {
        val activity = launch()
        // The transport carries the popup WebView back to the caller, the way WebView answers
        // window.open.
        val transport = activity.webView().WebViewTransport()
        assertTrue(activity.web().webChromeClient.onCreateWindow(activity.webView(), false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = activity.popupDialog!!
        assertTrue(popup.isShowing)
        val popupView = transport.webView!!
        // The popup's own chrome client handles window.close by dismissing the dialog and clearing
        // popupDialog.
        shadowOf(popupView).webChromeClient.onCloseWindow(popupView)
        assertFalse(popup.isShowing)
        assertNull(activity.popupDialog)
    }

    @Test
    fun fileChooserHandsPickedUrisOrNothingToThePage() {
        val activity = launch()
        val got = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got.add(it) }
        val picked = Uri.parse("content://media/external/images/1")
        // The same callback gets one answer per chooser run: the picked URI on RESULT_OK, and an
        // empty array rather than null on cancel.
        for (ok in listOf(true, false)) {
            assertTrue(activity.web().webChromeClient.onShowFileChooser(activity.webView(), callback, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            shadowOf(activity).receiveResult(chooser, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(picked))
        }
        assertArrayEquals(arrayOf(picked), got[0])
        assertArrayEquals(arrayOf<Uri>(), got[1])
    }

    @Test
    fun alertAndConfirmDialogsAnswerTheJsResult() {
        val activity = launch()
        val chrome = activity.web().webChromeClient
        val confirmed = mutableListOf<JsResult>()
        // Shows a dialog through the given chrome callback, which must return true to mean it took
        // over. It then clicks a button and idles the looper so the click is handled.
        fun clicked(button: Int, show: (JsResult) -> Boolean): JsResult {
            // The listener records confirm calls only. Cancel calls are checked through the shadow
            // instead.
            val result = JsResult { confirmed.add(it) }
            assertTrue(show(result))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            return result
        }
        val alert = clicked(AlertDialog.BUTTON_POSITIVE) { chrome.onJsAlert(activity.webView(), "u", "Saved", it) }
        val ok = clicked(AlertDialog.BUTTON_POSITIVE) { chrome.onJsConfirm(activity.webView(), "u", "Delete?", it) }
        val no = clicked(AlertDialog.BUTTON_NEGATIVE) { chrome.onJsConfirm(activity.webView(), "u", "Delete?", it) }
        // Alert OK and confirm OK both confirm, while the confirm dialog's negative button
        // cancels.
        assertEquals(listOf(alert, ok), confirmed)
        assertTrue(shadowOf(no).wasCancelled())
    }

    /**
     * Records whether finish was called. Every other member is inert.
     */
    private class Mode : ActionMode() {
        var finished = false
        override fun finish() { finished = true }
        override fun setTitle(title: CharSequence?) {}
        override fun setTitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence?) {}
        override fun setSubtitle(resId: Int) {}
        override fun setCustomView(view: View?) {}
        override fun invalidate() {}
        override fun getMenu(): Menu? = null
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): View? = null
        override fun getMenuInflater(): MenuInflater? = null
    }

    @Test
    fun selectionToolbarOnlyInEditableFields() {
        val activity = launch()
        // Without editable focus, a selection mode is finished as soon as it starts.
        activity.bridge("setEditableFocus", false)
        val outside = Mode().also { activity.onActionModeStarted(it) }
        assertTrue(outside.finished)
        // Once the page reports focus in an editable field, the mode is left running.
        activity.bridge("setEditableFocus", true)
        val inField = Mode().also { activity.onActionModeStarted(it) }
        assertFalse(inField.finished)
    }
}
