package app.karna.financial;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Once a day: if new snapshot data was saved and a backup location exists, push the saved
 * snapshot to it. The single gate: has the snapshot changed since the last backup
 *   (snapshotTime > backedUpSnapshot)?
 */
public class DriveBackupWorker extends Worker {

    static final String WORK_NAME = "karna_drive_daily_backup";

    public DriveBackupWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /** One enqueueUniquePeriodicWork request to schedule the daily worker. */
    static void schedule(Context ctx) {
        PeriodicWorkRequest daily = new PeriodicWorkRequest.Builder(
                DriveBackupWorker.class, 24, TimeUnit.HOURS).build();

        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                //An already scheduled worker is kept as it is
                ExistingPeriodicWorkPolicy.KEEP, daily);
    }

    /** Cancels the daily backup worker. */
    static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        

        // Nothing to do w/o a location or auto off 
        if (!DriveBackup.isSet(ctx) || !DriveBackup.isAuto(ctx)) return Result.success();
        // Nothing new since the last backup
        if (!DriveBackup.hasNewData(ctx)) return Result.success();

        try {
            DriveBackup.backupNow(ctx);
        } 
        //No data CURRENTLY.
        catch (DriveBackup.NoDataException e) {
            // The stamp says new data exists but the file is missing or empty; retrying would not
            // help.
            return Result.success();
        } 
        //backup location missing or access revoked.
        catch (SecurityException e) {
            // Success stops retries; the daily run tries again once the user picks a location.
            DriveBackup.setError(ctx, "NEEDS_LOCATION");
            return Result.success(); // needs the user, not immediate retry
        } 
        //Retryable I/O
        catch (IOException e) {
            return Result.retry();
        } catch (Exception e) {
            // Any other failure is retried with WorkManager backoff, like I/O errors.
            return Result.retry();
        }
        return Result.success();
    }
}
