package lab.liquidchat.online

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startHost()
    }

    private fun periodicState(): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("principlesim_periodic_sync").get()
            .singleOrNull()?.state

    @Test
    fun launchLoadsAppUrlAndResumesSyncForStoredSession() {
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("session_token", "s1").commit()
        val web = launch().web()
        assertEquals("https://app.sample-host.example", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("Android"))
        assertEquals(WorkInfo.State.ENQUEUED, periodicState())
    }

    @Test
    fun sessionLoginSchedulesSyncAndLogoutCancelsIt() {
        val activity = launch()
        assertEquals(null, periodicState())
        activity.bridge("onSessionLogin", "tok", "u1")
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertEquals("tok", prefs.getString("session_token", null))
        assertEquals(WorkInfo.State.ENQUEUED, periodicState())
        activity.bridge("onSessionLogout")
        assertEquals(null, prefs.getString("session_token", null))
        assertEquals(WorkInfo.State.CANCELLED, periodicState())
    }

    @Test
    fun notificationTapLoadsItsAppUrlAtLaunchAndWhileRunning() {
        val tap = { url: String -> Intent(app, MainActivity::class.java).putExtra("target_url", url) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap("https://app.sample-host.example/lab/7")).setup()
        val web = controller.get().web()
        assertEquals("https://app.sample-host.example/lab/7", web.lastLoadedUrl)
        controller.newIntent(tap("https://app.sample-host.example/lab/8"))
        assertEquals("https://app.sample-host.example/lab/8", web.lastLoadedUrl)
        controller.newIntent(tap("https://elsewhere.example/x"))
        assertEquals("https://app.sample-host.example/lab/8", web.lastLoadedUrl)
    }
}
