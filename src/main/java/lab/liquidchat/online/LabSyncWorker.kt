/*
 * Runs a background poll of a notifications endpoint through WorkManager, either every 15 minutes
 * or once after a 3-second delay, and both require a network connection. Each run builds an HTTP
 * client and passes it to pollNotifications. That method reads the session token and the last-seen
 * timestamp from the "app_prefs" shared preferences and fetches items newer than that timestamp.
 * It shows unseen items through LabNotificationHelper and then moves the stored timestamp forward.
 * A false result from the poll makes WorkManager retry the run.
 */
package lab.liquidchat.online

import android.content.Context
import android.text.format.DateUtils
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class LabSyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // A new client with short timeouts is built for each run, so a stalled server fails the
        // attempt quickly.
        val http = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        val ok = pollNotifications(applicationContext, http)
        return if (ok) Result.success() else Result.retry()
    }

    companion object {
        private const val UNIQUE_PERIODIC = "principlesim_periodic_sync"

        fun schedulePeriodic(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<LabSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // With KEEP, calling this again while the periodic work exists leaves the current
            // schedule untouched.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }

        fun enqueueOneShot(ctx: Context) {
            val req = OneTimeWorkRequestBuilder<LabSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(3, TimeUnit.SECONDS)
                .build()

            // With REPLACE, a repeated call cancels any pending one-shot and starts the 3-second
            // delay again.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "principlesim_oneshot_sync",
                ExistingWorkPolicy.REPLACE,
                req
            )
        }

        // Returns false when there is no session or the fetch failed, so the worker retries.
        fun pollNotifications(ctx: Context, http: OkHttpClient): Boolean {
            val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val token = prefs.getString("session_token", null)
            if (token.isNullOrBlank()) return false

            // Without a stored timestamp, look back one day.
            val since = prefs.getLong("last_lab_notif_ts", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)
            val notificationsUrl = "https://lab-notify.example/auth/notifications?since=$since"

            return try {
                val req = Request.Builder()
                    .url(notificationsUrl)
                    .addHeader("Authorization", "Bearer $token")
                    .get()
                    .build()

                // use closes the response on every path, including the early returns inside the
                // block.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return false
                    val body = resp.body?.string() ?: return false
                    val obj = JSONObject(body)
                    // A response without a notifications array still counts as success, and the
                    // stored timestamp stays unchanged.
                    val arr = obj.optJSONArray("notifications") ?: return true

                    var maxTs = since
                    for (i in 0 until arr.length()) {
                        val n = arr.optJSONObject(i) ?: continue
                        val id = n.optString("id")
                        val title = n.optString("title", "PrincipleSim Lab")
                        val msg = n.optString("body", "")
                        val url = n.optString("url", "/")
                        // An item without ts gets the current time, which moves maxTs up to now.
                        // For example, with since = 1000, such an item makes the next poll start
                        // from the current time.
                        val ts = n.optLong("ts", System.currentTimeMillis())
                        val seen = n.optInt("seen", 0)

                        // maxTs counts every item, seen or not, so items that are already seen
                        // still advance the cursor.
                        if (ts > maxTs) maxTs = ts
                        // Only unseen items with a non-blank body are shown, and each is keyed by
                        // its id so the same item can be deduplicated.
                        if (seen == 0 && msg.isNotBlank()) {
                            LabNotificationHelper.showLabNotification(
                                ctx = ctx,
                                title = title,
                                message = msg,
                                url = url,
                                dedupeKey = "lab:$id"
                            )
                        }
                    }

                    // The timestamp is written only when it advances, so an empty batch never
                    // rewinds or rewrites it.
                    if (maxTs > since) {
                        prefs.edit().putLong("last_lab_notif_ts", maxTs).apply()
                    }
                    true
                }
            } catch (_: Exception) {
                // Any exception, such as a network error or malformed JSON, is reported as failure
                // so the run is retried.
                false
            }
        }
    }
}
