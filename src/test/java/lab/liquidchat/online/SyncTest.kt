/*
 * Checks under Robolectric that the lab sync worker, run against StubBackend, posts a notification
 * only for unread items newer than the stored watermark, moves the watermark to the newest
 * timestamp fetched, and asks for a retry without touching the watermark when no session or an
 * unknown one is stored. setUp brings the backend up before the host app, and the tests read and
 * seed state through the app_prefs preferences.
 */
package lab.liquidchat.online

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        // start returns at once when a server already exists, so every test reuses one server and
        // the sessions it holds.
        StubBackend.start()
        app = startHost()
    }

    private fun prefs() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Builds the worker directly and calls doWork on the test thread, bypassing WorkManager
     * scheduling and constraints.
     */
    private fun runWorker(): ListenableWorker.Result =
        (TestListenableWorkerBuilder.from(app, LabSyncWorker::class.java).build() as LabSyncWorker).doWork()

    @Test
    fun triggerSyncNowPostsUnseenItemsAndMovesWatermark() {
        val session = StubBackend.newSession()
        // commit writes synchronously, so the session and watermark are stored before the bridge
        // call reads them.
        prefs().edit().putString("session_token", session).putLong("last_lab_notif_ts", 1000).commit()
        // With watermark 1000, "old" (ts 900) is not newer and "b" is already seen, so only "a"
        // should be posted; the watermark is still expected to reach 3000, the ts of the seen
        // item.
        StubBackend.addNotification(session, StubBackend.Item("old", "Old", "before the watermark", "/", 900, 0))
        StubBackend.addNotification(session, StubBackend.Item("a", "Result", "Run 4 finished", "/lab/4", 2000, 0))
        StubBackend.addNotification(session, StubBackend.Item("b", "Seen", "already read", "/", 3000, 1))

        launch().bridge("triggerSyncNow")
        val oneShot = WorkManager.getInstance(app).getWorkInfosForUniqueWork("principlesim_oneshot_sync").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The one-shot work is gated by constraints and an initial delay; both must be marked met
        // before it runs.
        driver.setAllConstraintsMet(oneShot.id)
        driver.setInitialDelayMet(oneShot.id)

        val posted = app.getSystemService(NotificationManager::class.java).activeNotifications
        // Posted notifications are tagged "lab:" plus the item id.
        assertEquals(listOf("lab:a"), posted.map { it.tag })
        assertEquals(3000L, prefs().getLong("last_lab_notif_ts", 0))
    }

    @Test
    fun syncRetriesWithoutSessionOrOnErrorAndKeepsWatermark() {
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        prefs().edit().putString("session_token", "unknown-session").putLong("last_lab_notif_ts", 1000).commit()
        // "unknown-session" is not among StubBackend's sessions, so the notifications call gets
        // 401 and the worker must retry with the watermark left at 1000.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(1000L, prefs().getLong("last_lab_notif_ts", 0))
    }
}
