/*
 * Tests the native Google sign-in flow. signInWithGoogle opens a dialog with its own WebView and
 * stores a nonce. The stub backend's start page completes the sign-in for that nonce. The result
 * then reaches the app either through its background poll or through a redirect seen by the
 * dialog's WebViewClient. Outcomes are read from "app_prefs", from WorkManager, and from the main
 * WebView's last evaluated JavaScript.
 */
package lab.liquidchat.online

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        StubBackend.start()
        app = startHost()
    }

    private fun prefs() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** The sign-in page, visited as the dialog's browser would; returns its redirect. */
    private fun visitStartPage(): String {
        // The nonce that signInWithGoogle stored ties this visit to that sign-in. Redirects are
        // not followed, so the Location header can be returned.
        val nonce = prefs().getString("oauth_nonce", null)
        val conn = URL("${NativeMediaAuthHelper.MOBILE_OAUTH_START}?app=lab&nonce=$nonce").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        return conn.getHeaderField("Location")
    }

    /**
     * Depth-first search that returns the first WebView found in the view tree.
     */
    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /** Lets the sign-in dialog's WebViewClient see a redirect, as its WebView would. */
    @Suppress("DEPRECATION")
    private fun redirect(url: String) {
        // Finds the WebView inside the latest dialog and passes the URL to the String overload of
        // shouldOverrideUrlLoading.
        val wv = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, url))
        ShadowLooper.idleMainLooper()
    }

    private fun awaitSession(): String {
        // The session arrives from a background poll, so this waits until it is stored.
        settle { prefs().getString("session_token", null) != null }
        return prefs().getString("session_token", null)!!
    }

    @Test
    fun signInWithGoogleStoresPolledSessionAndHandsItToPage() {
        val activity = launch()
        activity.bridge("signInWithGoogle")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // The redirect is only returned, never fed to the dialog. The session therefore arrives
        // through the app's poll, and the redirect must name that same token.
        val location = visitStartPage()
        val token = awaitSession()
        assertEquals("principlesim://auth?token=$token", location)
        // The stored user id matches the stub's record for the session. Sync is scheduled, and the
        // page hook receives the token.
        assertEquals(StubBackend.userOf(token), prefs().getString("user_id", null))
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("principlesim_periodic_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
        assertTrue(activity.web().lastEvaluatedJavascript.let { it.contains("__onNativeAuthSession") && it.contains(token) })
        // Closing the dialog is posted to the main looper, so it is idled before the check.
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelAndAppSchemeRedirectsEndTheSignIn() {
        val activity = launch()
        val web = activity.web()
        activity.bridge("signInWithGoogle")
        // Cancelling the dialog reports an error flagged as cancelled to the page.
        ShadowDialog.getLatestDialog().cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(web.lastEvaluatedJavascript.contains("__onNativeGoogleError({\"error\":\"Sign-in cancelled\",\"cancelled\":true})"))

        activity.bridge("signInWithGoogle")
        // An app-scheme redirect carrying an error reports it with cancelled set to false.
        redirect("principlesim://auth?error=access_denied")
        assertTrue(web.lastEvaluatedJavascript.contains("__onNativeGoogleError({\"error\":\"access_denied\",\"cancelled\":false})"))

        activity.bridge("signInWithGoogle")
        // A credential redirect is handed to the page's credential hook.
        redirect("principlesim://auth?credential=id-token-1")
        assertTrue(web.lastEvaluatedJavascript.contains("__onNativeGoogleCredential(\"id-token-1\")"))

        activity.bridge("signInWithGoogle")
        redirect("intent://auth?token=tok-9#Intent;scheme=liquidchat;end")
        assertEquals("tok-9", prefs().getString("session_token", null))
        assertTrue(web.lastEvaluatedJavascript.contains("__onNativeAuthSession({\"token\":\"tok-9\""))
    }

    @Test
    fun onResumePollsPendingSignInOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().bridge("signInWithGoogle")
        // The poll loop ends, as after its 180 s deadline, while the nonce stays pending.
        val pollActive = NativeMediaAuthHelper::class.java.getDeclaredField("pollActive").apply { isAccessible = true }
        (pollActive.get(null) as AtomicBoolean).set(false)
        // With the poll loop stopped, only the check made on resume can pick up the completed
        // sign-in.
        visitStartPage()
        // Pausing and resuming triggers that check, and awaitSession then finds the session the
        // stub issued for the nonce.
        controller.pause().resume()
        assertEquals(StubBackend.userOf(awaitSession()), prefs().getString("user_id", null))
    }
}
