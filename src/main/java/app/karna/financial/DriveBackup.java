package app.karna.financial;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared storage + writer for the auto-backup.  Karna pushes data to ONE file picked through
 * the Storage Access Framework (content:// URI); its provider is recorded as "drive" or "device".
 * Every location choice, auto-backup toggle, and status lives here.
 */
final class DriveBackup {

    private static final String PREFS = "karna_backup";
    static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /** One day (fixed interval). */
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** Internal snapshot of the live app data. */
    private static final String SNAPSHOT_FILE = "karna_snapshot.json";

    private DriveBackup() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static Uri target(Context ctx) {
        String s = prefs(ctx).getString("uri", "");
        // An empty string means no location is set.
        return s.isEmpty() ? null : Uri.parse(s);
    }

    static boolean isSet(Context ctx) { return target(ctx) != null; }

    /**
     * Auto-backup is on unless turned off.
     */
    static boolean isAuto(Context ctx) { return prefs(ctx).getBoolean("auto", true); }

    static void setError(Context ctx, String msg) {
        prefs(ctx).edit().putString("lastError", msg == null ? "" : msg).apply();
    }

    /** Current backup location, settings and state. */
    static JSONObject status(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        JSONObject o = new JSONObject();
        try {
            o.put("set", isSet(ctx));
            o.put("name", sp.getString("name", ""));
            o.put("provider", sp.getString("provider", "")); // 'device' | 'drive' | ''
            o.put("auto", sp.getBoolean("auto", true));
            o.put("lastBackup", sp.getLong("lastBackup", 0));
            o.put("lastError", sp.getString("lastError", ""));
        } catch (JSONException ignored) {}
        return o;
    }

    /** Store a picked backup file. Releases the previous grant first. */
    static void setTarget(Context ctx, Uri uri) {
        Uri old = target(ctx);
        // Re-picking the same file keeps its grant; only a different previous file loses it.
        if (old != null && !old.equals(uri)) release(ctx, old);

        String authority = uri.getAuthority() == null ? "" : uri.getAuthority();
        // Any authority other than this prefix is recorded as "device".
        String provider = authority.startsWith("com.google.android.apps.docs") ? "drive" : "device";

        prefs(ctx).edit()
                .putString("uri", uri.toString())
                .putString("name", displayName(ctx, uri))
                .putString("provider", provider)
                .putString("lastError", "")
                .apply();
    }

    static void clear(Context ctx) {
        Uri u = target(ctx);
        if (u != null) release(ctx, u);
        // auto, lastBackup and the snapshot stamps are kept, so a newly picked location still sees
        // pending data.
        prefs(ctx).edit().remove("uri").remove("name").remove("provider").putString("lastError", "").apply();
    }

    private static void release(Context ctx, Uri u) {
        try { ctx.getContentResolver().releasePersistableUriPermission(u, RW); }
        catch (Exception ignore) { /* never granted by us — fine */ }
    }

    private static String displayName(Context ctx, Uri u) {
        try (Cursor c = ctx.getContentResolver()
                .query(u, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null) return n;
            }
        } catch (Exception ignore) { /* SAF provider without the column */ }
        // Used when the provider returns no row or a null name.
        return "Karna-backup.json";
    }

    // ── live data snapshot: read by the daily auto-backup and backupNow ──

    /** Persist the latest live data snapshot. */
    static synchronized void writeSnapshot(Context ctx, String json) throws IOException {
        File dir = ctx.getFilesDir();
        File tmp = new File(dir, SNAPSHOT_FILE + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.getFD().sync();
        }
        // Only a fully written and synced temp file replaces the snapshot, so a crash mid-write
        // keeps the previous one. If the rename fails, snapshotTime is not advanced.
        if (!tmp.renameTo(new File(dir, SNAPSHOT_FILE))) throw new IOException("could not save snapshot");
        //Live db changed.--> the next snapshot must be backed up.
        prefs(ctx).edit().putLong("snapshotTime", System.currentTimeMillis()).apply();
    }

    /** The saved snapshot bytes, or null if no data has been saved yet. */
    static synchronized byte[] readSnapshot(Context ctx) throws IOException {
        File f = new File(ctx.getFilesDir(), SNAPSHOT_FILE);
        // An empty file counts as no data, so backupNow throws NoDataException rather than write
        // an empty backup.
        if (!f.exists() || f.length() == 0) return null;
        return Files.readAllBytes(f.toPath());
    }
    
    /** Has new data been saved since the last backup? */
    static boolean hasNewData(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // Both stamps default to 0, so nothing counts as new until a snapshot is written. Equal
        // stamps mean the data is already backed up.
        return sp.getLong("snapshotTime", 0) > sp.getLong("backedUpSnapshot", 0);
    }

    // ── backup writer (shared) ───────────────────────────────────────────

    /** Thrown when there is nothing in the snapshot to back up. */
    static final class NoDataException extends Exception {}

    static synchronized void backupNow(Context ctx) throws IOException, NoDataException {
        Uri target = target(ctx);
        // A missing location is reported like a revoked grant, so callers handle both the same
        // way.
        if (target == null) throw new SecurityException("no backup location");
        byte[] data = readSnapshot(ctx);
        if (data == null) throw new NoDataException();
        //Snapshot time is the data version captured. 
        long dataVersion = prefs(ctx).getLong("snapshotTime", System.currentTimeMillis());
        writeTo(ctx.getContentResolver(), target, data);
        prefs(ctx).edit().putLong("lastBackup", System.currentTimeMillis())
                          //DATA state as of this backup to enable/disable daily backup
                          .putLong("backedUpSnapshot", dataVersion)
                          .putString("lastError", "").apply();
    }

    /**
     * Read the current backup file text. Throws {@link SecurityException} if no backup location
     * is set, {@link IOException} otherwise.
     */
    static String readBackup(Context ctx) throws IOException {
        Uri u = target(ctx);
        if (u == null) throw new SecurityException("no backup location");
        try (InputStream in = ctx.getContentResolver().openInputStream(u)) {
            if (in == null) throw new IOException("cannot open backup");
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until end of stream; the whole file is held in memory.
            for (int n; (n = in.read(buf)) > 0;) read.write(buf, 0, n);
           return new String(read.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Write bytes — "wt" first, "rwt" fallback — to the given content target.
     */
    static void writeTo(ContentResolver cr, Uri target, byte[] data) throws IOException {
        IOException last = null;
        // "wt" truncates so a shorter backup leaves no old trailing bytes. Providers rejecting
        // that mode get "rwt". Only open failures try the next mode; an I/O error while writing
        // propagates at once.
        for (String mode : new String[]{ "wt", "rwt" }) {
            try (OutputStream out = cr.openOutputStream(target, mode)) {
                if (out == null) throw new IOException("cannot open backup file");
                out.write(data);
                out.flush();
                return;
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                last = new IOException(e.getMessage());
            } catch (FileNotFoundException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("cannot write backup file");
    }
}
