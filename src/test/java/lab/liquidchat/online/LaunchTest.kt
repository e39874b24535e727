/*
 * Checks what MainActivity sets up at launch, and how it reacts to sessions, notification taps and
 * auth deep links. Tests either launch the activity, or build it with a controller so later
 * intents can arrive through newIntent. Sync state is read from WorkManager's unique periodic
 * work, and stored sessions from "app_prefs". Effects on the page are read from the last
 * JavaScript the WebView evaluated.
 */
package lab.liquidchat.online

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.WindowManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startHost()
    }

    /**
     * Null when periodic work was never enqueued. CANCELLED once it was enqueued and then stopped.
     */
    private fun periodicState(): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("principlesim_periodic_sync").get()
            .singleOrNull()?.state

    @Test
    fun launchLoadsAppUrlAndResumesSyncForStoredSession() {
        // A session stored before launch makes the activity resume sync without a new login.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("session_token", "s1").commit()
        val activity = launch()
        val web = activity.web()
        // With no target intent the app origin itself is loaded.
        assertEquals("https://app.sample-host.example", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("Android"))
        assertEquals(WorkInfo.State.ENQUEUED, periodicState())
        assertEquals(Color.parseColor("#0a0a0f"), activity.window.statusBarColor)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("principlesim_lab_channel"))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun sessionLoginSchedulesSyncAndLogoutCancelsIt() {
        val activity = launch()
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Reports a page on another host whose path merely contains the app host. The login call
        // made from there must have no effect.
        activity.pageStarted("https://other.example/sample-host.example")
        activity.bridge("onSessionLogin", "tok-x", "ux")
        // Back on the loaded app URL, bridge calls take effect again.
        activity.pageStarted()
        // A blank token is rejected: no user id is stored and no sync is scheduled.
        activity.bridge("onSessionLogin", " ", "u0")
        assertEquals(null, prefs.getString("user_id", null))
        assertEquals(null, periodicState())
        activity.bridge("onSessionLogin", "tok", "u1")
        assertEquals("tok", prefs.getString("session_token", null))
        assertEquals("u1", prefs.getString("user_id", null))
        assertEquals(WorkInfo.State.ENQUEUED, periodicState())
        // Logout clears the session and cancels the periodic work, whose state then reads
        // CANCELLED rather than null.
        activity.bridge("onSessionLogout")
        assertEquals(null, prefs.getString("session_token", null))
        assertEquals(WorkInfo.State.CANCELLED, periodicState())
    }

    @Test
    fun notificationTapLoadsItsAppUrlAtLaunchAndWhileRunning() {
        // A notification tap is modelled as the intent LabNotificationHelper builds: MainActivity
        // with a "target_url" extra.
        val tap = { url: String -> Intent(app, MainActivity::class.java).putExtra("target_url", url) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap("https://app.sample-host.example/lab/7")).setup()
        val web = controller.get().web()
        assertEquals("https://app.sample-host.example/lab/7", web.lastLoadedUrl)
        // A tap while the activity runs arrives through newIntent and loads its URL.
        controller.newIntent(tap("https://app.sample-host.example/lab/8"))
        assertEquals("https://app.sample-host.example/lab/8", web.lastLoadedUrl)
        // A target outside the app origin is not loaded, and the WebView keeps the previous URL.
        controller.newIntent(tap("https://elsewhere.example/x"))
        assertEquals("https://app.sample-host.example/lab/8", web.lastLoadedUrl)
    }

    @Test
    fun authDeepLinksAtLaunchAndThroughNewIntent() {
        // Auth deep links use the app's auth scheme with a single query parameter: error,
        // credential or token.
        val link = { q: String -> Intent(Intent.ACTION_VIEW, Uri.parse("principlesim://auth?$q")) }
        // An error link at launch is shown as a toast with its text.
        launch(link("error=expired"))
        assertEquals("expired", ShadowToast.getTextOfLatestToast())

        val controller = Robolectric.buildActivity(MainActivity::class.java, link("credential=cred-0")).setup()
        val activity = controller.get().apply { pageStarted() }
        val web = activity.web()
        // A credential from the launch link is held until the page asks for it, and is handed out
        // only once.
        assertEquals("cred-0", activity.bridge("consumePendingGoogleCredential"))
        assertEquals("", activity.bridge("consumePendingGoogleCredential"))

        // A token through newIntent is stored as the session and pushed to the page hook if one
        // exists. It is also kept for exactly one consume call.
        controller.newIntent(link("token=t-new"))
        assertEquals("t-new", app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("session_token", null))
        assertEquals("window.__onNativeAuthSession && window.__onNativeAuthSession({\"token\":\"t-new\"});", web.lastEvaluatedJavascript)
        assertEquals("{\"token\":\"t-new\"}", activity.bridge("consumePendingAuthSession"))
        assertEquals("", activity.bridge("consumePendingAuthSession"))

        // While running, an error is both toasted and passed to the page's error hook.
        controller.newIntent(link("error=denied"))
        assertEquals("denied", ShadowToast.getTextOfLatestToast())
        assertEquals("window.__onNativeGoogleError && window.__onNativeGoogleError({error:\"denied\"});", web.lastEvaluatedJavascript)

        // A credential arriving while running is pushed straight to the page's credential hook.
        controller.newIntent(link("credential=cred-1"))
        assertEquals("window.__onNativeGoogleCredential && window.__onNativeGoogleCredential(\"cred-1\");", web.lastEvaluatedJavascript)
    }
}
