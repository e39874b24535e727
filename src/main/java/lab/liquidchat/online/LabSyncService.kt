/*
 * Schedules and cancels background sync. start delegates scheduling to LabSyncWorker, and stop
 * cancels both the periodic and the one-shot unique work by name.
 */
package lab.liquidchat.online

import android.content.Context
import androidx.work.WorkManager

/** Starts and stops the background notification sync that LabSyncWorker runs. */
object LabSyncService {

    fun start(ctx: Context) {
        LabSyncWorker.schedulePeriodic(ctx)
    }

    fun stop(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelUniqueWork("principlesim_periodic_sync")
        wm.cancelUniqueWork("principlesim_oneshot_sync")
    }
}
