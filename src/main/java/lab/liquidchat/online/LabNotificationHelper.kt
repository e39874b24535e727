/*
 * Posts high-importance notifications that open MainActivity at an app URL. showLabNotification
 * first creates the channel itself, so callers need no setup. It then resolves the URL against the
 * app origin and wraps it in an immutable PendingIntent. Finally it posts under the dedupe key as
 * tag with id 0. Because the tag carries the identity, repeated posts with one key collapse into
 * one visible notification.
 */
package lab.liquidchat.online

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object LabNotificationHelper {

    private const val CHANNEL_ID = "principlesim_lab_channel"
    private const val APP_URL = "https://app.sample-host.example"

    /** Creates the channel the lab notifications are posted on; safe to call repeatedly. */
    fun ensureChannels(ctx: Context) {
        // Creating a channel whose id already exists updates its name and description instead of
        // adding a second channel.
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "PrincipleSim Lab",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "PrincipleSim Lab notifications and lab updates"
        }
        manager.createNotificationChannel(channel)
    }

    /** Posts under dedupeKey as the tag, so the same key replaces an earlier notification. */
    fun showLabNotification(ctx: Context, title: String, message: String, url: String, dedupeKey: String) {
        ensureChannels(ctx)
        // Relative URLs such as "/" are resolved against the app origin: MainActivity only loads app URLs.
        val target = if (url.startsWith("http://") || url.startsWith("https://")) url
            else if (url.startsWith("/")) "$APP_URL$url"
            else "$APP_URL/$url"
        // The resolved target goes in as the "target_url" extra. For example, "lab/3" gets a slash
        // and the origin prefixed, while absolute http(s) URLs pass through unchanged. SINGLE_TOP
        // lets an activity already at the top receive the tap as a new intent.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("target_url", target)
        }
        // The request code is dedupeKey.hashCode(). Equal intents with the same request code share
        // one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. So the same key always
        // opens the newest target.
        val pending = PendingIntent.getActivity(
            ctx,
            dedupeKey.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Tag dedupeKey with fixed id 0. A later post with the same key replaces the earlier
        // notification instead of stacking.
        NotificationManagerCompat.from(ctx).notify(dedupeKey, 0, notification)
    }
}
