/*
 * Tests the notification side of the app. LabNotificationHelper is checked for posting and
 * same-key replacement. FCMService is checked for storing and registering tokens and for showing
 * pushes. The service is built with Robolectric and fed one token before a session exists and one
 * after. The test then waits until the stub backend has recorded the registered token for the
 * session's user.
 */
package lab.liquidchat.online

import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private lateinit var app: Application
    private lateinit var manager: NotificationManager

    @Before
    fun setUp() {
        app = startHost()
        manager = app.getSystemService(NotificationManager::class.java)
    }

    @Test
    fun labNotificationOpensAbsoluteAppUrlAndSameKeyReplaces() {
        // Two posts with key "lab:3" must leave one notification holding the second text. Its tap
        // intent must carry "/lab/3" resolved to an absolute app URL.
        LabNotificationHelper.showLabNotification(app, "T", "first", "/lab/3", "lab:3")
        LabNotificationHelper.showLabNotification(app, "T", "second", "/lab/3", "lab:3")
        val posted = manager.activeNotifications.single()
        assertEquals("lab:3", posted.tag)
        assertEquals("principlesim_lab_channel", posted.notification.channelId)
        assertEquals("second", posted.notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        val tap = shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("https://app.sample-host.example/lab/3", tap.getStringExtra("target_url"))
    }

    @Test
    fun fcmServiceStoresAndRegistersNewTokenAndShowsPushes() {
        StubBackend.start()
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        // No session is stored yet, so this token is only saved locally.
        service.onNewToken("fcm-1")
        assertEquals("fcm-1", app.getSharedPreferences("lab_prefs", 0).getString("fcm_token", null))
        val session = StubBackend.newSession()
        app.getSharedPreferences("app_prefs", 0).edit().putString("session_token", session).commit()
        // Now a session exists, so this token is also posted on a background thread. settle waits
        // until the stub records it.
        service.onNewToken("fcm-2")
        val user = StubBackend.userOf(session)!!
        settle { StubBackend.pushTokens[user] != null }
        assertEquals("fcm-2", StubBackend.pushTokens[user])
        // Without a session nothing was sent.
        assertEquals(1, StubBackend.requests.count { it.startsWith("POST /auth/fcm-token") })

        // A data-only message: the title and body come from the data fields. With no "id" field,
        // the message id "m1" becomes the tag.
        service.onMessageReceived(
            RemoteMessage.Builder("to").setMessageId("m1")
                .addData("title", "Lab").addData("body", "New result").build()
        )
        val posted = manager.activeNotifications.single()
        assertEquals("m1", posted.tag)
        assertEquals("New result", posted.notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    }
}
