/*
 * Receives push tokens and messages from Firebase Cloud Messaging. A new token comes either from
 * onNewToken or from syncCurrentToken. Both go through storeAndRegister, which always saves the
 * token in "lab_prefs". It posts the token to the backend on a background thread only when a
 * session token is already stored in "app_prefs". A token that arrives before login is therefore
 * only stored until a later sync. Incoming messages become notifications through
 * LabNotificationHelper, and the notification payload wins over the data payload.
 */
package lab.liquidchat.online

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class FCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        storeAndRegister(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // The title falls back from the notification payload, to the data payload, to a fixed
        // name. A data-only message with title "Lab" yields "Lab".
        val title = message.notification?.title ?: data["title"] ?: "PrincipleSim Lab"
        val body = message.notification?.body ?: data["body"] ?: ""
        // The data "id" is the dedupe key, else the message id. The helper uses that key as the
        // notification tag, so pushes with the same id replace each other. A missing url opens the
        // app root.
        LabNotificationHelper.showLabNotification(
            ctx = applicationContext,
            title = title,
            message = body,
            url = data["url"] ?: "/",
            dedupeKey = data["id"] ?: message.messageId ?: ""
        )
    }

    companion object {

        /** Fetches the current FCM token, stores it and registers it for the signed-in user. */
        fun syncCurrentToken(ctx: Context) {
            val app = ctx.applicationContext
            // task.result is read only on success, so a failed token fetch stores and sends
            // nothing.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) storeAndRegister(app, task.result)
            }
        }

        private fun storeAndRegister(ctx: Context, token: String?) {
            // Null or blank tokens are dropped before anything is written.
            if (token.isNullOrBlank()) return
            ctx.getSharedPreferences("lab_prefs", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", token).apply()
            val session = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getString("session_token", null)
            // Without a session the token stays stored but is not sent, since the request needs it
            // as the bearer credential.
            if (session.isNullOrBlank()) return

            val body = JSONObject()
                .put("token", token)
                .put("platform", "android")
                .toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url(NativeMediaAuthHelper.WORKER_API_BASE + "/auth/fcm-token")
                .addHeader("Authorization", "Bearer $session")
                .post(body)
                .build()
            // Off the main thread; a failed registration is sent again at the next login or new token.
            Thread {
                try {
                    // The response is closed unread, so its status is never looked at. Any
                    // exception from the call is ignored.
                    OkHttpClient.Builder()
                        .connectTimeout(12, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build()
                        .newCall(req).execute().close()
                } catch (_: Exception) {
                }
            }.start()
        }
    }
}
