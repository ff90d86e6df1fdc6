/*
 * Exercises the backup feature end to end. The KarnaNative bridge stores snapshots, links a
 * document chosen through a create-document picker, writes and restores it, and reports each
 * outcome to the page as __karnaDrive or __karnaImport scripts. DriveBackupWorker repeats the
 * write as daily work. A temp file plays the chosen document. linkTo skips the picker by writing
 * the "uri" preference directly, so those steps depend on DriveBackup reading that key.
 */
package app.karna.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** N13 auto-backup through window.KarnaNative, N14 the daily DriveBackupWorker. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

  private final MainActivity a = Page.launch();
  private final MainActivity.Bridge b = (MainActivity.Bridge) Page.bridge(a, "KarnaNative");
  /**
   * JUnit builds a new instance for each test, so every test gets its own launch, bridge and temp
   * file.
   */
  private final File file = tempFile();

  private static File tempFile() {
    try { return File.createTempFile("Karna-backup", ".json"); }
    catch (Exception e) { throw new AssertionError(e); }
  }

  private String backup() throws Exception { return Files.readString(file.toPath()); }

  private void linkTo(Uri u) { DriveBackup.prefs(a).edit().putString("uri", u.toString()).commit(); }

  /**
   * True while any work item under the unique name is still unfinished (enqueued, blocked or
   * running). Finished or absent work counts as not scheduled.
   */
  private boolean scheduled() throws Exception {
    for (WorkInfo w : WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork(DriveBackupWorker.WORK_NAME).get())
      if (!w.getState().isFinished()) return true;
    return false;
  }

  private Result runWorker() {
    // Builds the worker and calls doWork synchronously on the test thread, without WorkManager's
    // scheduling or constraints.
    return TestListenableWorkerBuilder.from(a, DriveBackupWorker.class).build().doWork();
  }

  @Test
  public void autoBackupChooseBackUpRestoreAndUnlink() throws Exception {
    b.storeSnapshot("{\"v\":1}");
    b.autoBackupChoose();
    IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    // Answers the picker with a file: URI. The app is then expected to persist a permission on it,
    // checked below as exactly one persisted grant.
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    Page.await("__karnaDrive({\"type\":\"set\"})");
    assertEquals("{\"v\":1}", backup());
    assertTrue(scheduled());
    assertEquals(1, a.getContentResolver().getPersistedUriPermissions().size());
    JSONObject status = new JSONObject(b.autoBackupStatus());
    assertTrue(status.getBoolean("set"));
    assertEquals("device", status.getString("provider"));
    assertFalse(status.getString("name").isEmpty());
    assertTrue(status.getBoolean("auto"));
    assertTrue(status.getLong("lastBackup") > 0);

    b.storeSnapshot("{\"v\":2}");
    b.autoBackupNow();
    Page.await("__karnaDrive({\"type\":\"backed-up\"})");
    assertEquals("{\"v\":2}", backup());
    b.autoBackupRestore();
    // The restored text reaches the page as a JSON-quoted string argument, so the expected script
    // quotes it the same way.
    Page.await("__karnaImport(" + JSONObject.quote("{\"v\":2}") + ")");

    b.autoBackupSetAuto(false);
    assertFalse(scheduled());
    b.autoBackupClear();
    Page.await("__karnaDrive({\"type\":\"status\"})");
    assertFalse(new JSONObject(b.autoBackupStatus()).getBoolean("set"));
  }

  @Test
  public void backupNowNeedsALocationAndData() throws Exception {
    // The order matters. With nothing linked, NEEDS_LOCATION comes first. Once a location is
    // linked and no snapshot is stored, the answer is NO_DATA, so the location check runs before
    // the data check.
    b.autoBackupNow();
    Page.await("__karnaDrive({\"type\":\"error\",\"code\":\"NEEDS_LOCATION\"})");
    linkTo(Uri.fromFile(file));
    b.autoBackupNow();
    Page.await("__karnaDrive({\"type\":\"error\",\"code\":\"NO_DATA\"})");
    b.autoBackupChoose();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    Page.await("__karnaDrive({\"type\":\"error\",\"code\":\"CANCELED\"})");
  }

  @Test
  public void startCatchesUpADueBackup() throws Exception {
    linkTo(Uri.fromFile(file));
    DriveBackup.writeSnapshot(a, "{\"v\":3}");
    // A second launch, with a link and a stored snapshot but no write yet, is expected to write
    // the due backup during start-up.
    Page.launch();
    Page.settle();
    assertEquals("{\"v\":3}", backup());
  }

  @Test
  public void dailyWorkerWritesOnlyNewData() throws Exception {
    assertEquals(Result.success(), runWorker());
    linkTo(Uri.fromFile(file));
    DriveBackup.writeSnapshot(a, "{\"v\":4}");
    assertEquals(Result.success(), runWorker());
    assertEquals("{\"v\":4}", backup());
    // The file is overwritten by hand, then the worker runs again. The file stays unchanged, so
    // the worker skips the write when the snapshot hasn't changed since its last backup.
    Files.writeString(file.toPath(), "untouched");
    assertEquals(Result.success(), runWorker());
    assertEquals("untouched", backup());
  }

  @Test
  public void dailyWorkerAsksForALocationWhenTheGrantIsGoneAndRetriesOnIo() throws Exception {
    DriveBackup.writeSnapshot(a, "{\"v\":5}");
    // Linking a directory instead of a file makes the write fail with an I/O error, which the
    // worker answers with retry. The null branch covers a temp file with no parent.
    linkTo(file.getParentFile() == null ? null : Uri.fromFile(file.getParentFile()));
    assertEquals(Result.retry(), runWorker());
    // The app's own provider refuses a path outside its roots, as a revoked grant is refused.
    linkTo(Uri.parse("content://app.karna.financial.files/docs/..%2F..%2Fescape.json"));
    assertEquals(Result.success(), runWorker());
    // A refused uri is treated as a lost grant. The worker succeeds rather than retrying, and
    // records NEEDS_LOCATION as lastError for the page to read through autoBackupStatus.
    assertEquals("NEEDS_LOCATION", new JSONObject(b.autoBackupStatus()).getString("lastError"));
  }
}
