package app.karna.financial;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shell around the web UI in assets/, loaded through WebViewAssetLoader under an https in-app host.
 * The biometric lock, the system-bar color sync, file import/export and the backup functions are
 * exposed to the page as window.KarnaNative.
 */
public class MainActivity extends AppCompatActivity {

  /** Https origin the local assets are mapped under. */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String START_URL = "https://" + HOST + "/assets/index.html";

  /**
   * 30,000 ms, i.e. 30 s away before the page is asked to lock.
   */
  private static final long RELOCK_AFTER_MS = 30_000L;

  private static final int REQ_EXPORT = 1001;       // SAF "create document" (export / guide fallback)
  private static final int REQ_IMPORT = 1002;       // SAF "open document" (import backup)
  private static final int REQ_CHOOSER = 1006;      // <input type=file> in the page
  private static final int REQ_MIC = 1005;          // RECORD_AUDIO for getUserMedia
  private static final int BIO_AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK
      | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  private FrameLayout root;
  private WebView webView;
  private View barTop, barBottom;

  private byte[] pendingExport;
  private ValueCallback<Uri[]> pendingChooser;
  private PermissionRequest pendingMic;
  /** True while a system surface (permission prompt, document picker, chooser, viewer app) is opened
   *  by the app, so the onStop→onStart around it does not relock. */
  private boolean suppressRelock = false;
  /**
   * 0 until the first onStop.
   */
  private long stoppedAt = 0L;
  /**
   * A single thread runs snapshot writes, backups, restores and unlinking one at a time, in the
   * order they are submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    webView = new WebView(this);
    webView.setBackgroundColor(0xFF0E1030); // dark background before the first paint

    // Edge-to-edge: the WebView is kept off the system bars by margins, and the opaque strips
    // barTop / barBottom fill the status- and navigation-bar areas in the app's colors.
    root = new FrameLayout(this);
    root.setBackgroundColor(0xFF0E1030);
    barTop = new View(this);
    barBottom = new View(this);
    barTop.setBackgroundColor(0xFF0E1030);
    barBottom.setBackgroundColor(0xFF0E1030);
    // The WebView is added first, so the two strips draw above it.
    root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    root.addView(barTop, new FrameLayout.LayoutParams(-1, 0, Gravity.TOP));
    root.addView(barBottom, new FrameLayout.LayoutParams(-1, 0, Gravity.BOTTOM));
    setContentView(root);

    // With decor fitting off, the insets listener alone keeps content clear of the bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // Transparent system bars; the strips behind them carry the colors.
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= 29) {
      // Disables the contrast scrim the system may draw over transparent bars on API 29+.
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      Insets bars = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // Lift the WebView above the keyboard when the IME is taller than the nav bar.
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      // The bottom margin is the larger of the nav bar and the keyboard. For example, a 48 px nav
      // bar with a 900 px IME gives 900, and the bottom strip grows to 900 too.
      int bottom = Math.max(bars.bottom, ime.bottom);
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
      lp.setMargins(bars.left, bars.top, bars.right, bottom);
      webView.setLayoutParams(lp);
      // Size the edge strips to the bar heights.
      FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) barTop.getLayoutParams();
      tp.height = bars.top;
      barTop.setLayoutParams(tp);
      FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) barBottom.getLayoutParams();
      bp.height = bottom;
      barBottom.setLayoutParams(bp);
      // Insets are consumed here, so the children do not apply them a second time.
      return WindowInsetsCompat.CONSUMED;
    });

    final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .setDomain(HOST)
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);          // localStorage holds the user's data
    // File and content URLs are refused. Assets reach the page only through the asset loader.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        WebResourceResponse r = loader.shouldInterceptRequest(req.getUrl());
        // Force a JS MIME type so module scripts are not rejected.
        String p = req.getUrl().getPath();
        // r is null for paths the loader does not map, and those requests proceed unchanged.
        if (r != null && p != null && p.endsWith(".js")) r.setMimeType("text/javascript");
        return r;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Keep the local origin in-app; anything else goes to an external app.
        Uri u = req.getUrl();
        // Returning false lets the WebView load the local origin itself. Other URLs are cancelled
        // here even when no app can open them.
        if (HOST.equals(u.getHost())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        runOnUiThread(() -> {
          // Only microphone capture from the local origin is granted; everything else is denied.
          boolean asksMic = false;
          for (String res : request.getResources())
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) asksMic = true;
          // Capture is granted only to pages whose origin host is the local asset host. Any other
          // origin, or a missing origin, is denied.
          if (asksMic && request.getOrigin() != null
              && HOST.equals(request.getOrigin().getHost())) {
            // Grant directly if RECORD_AUDIO is already held, else ask the system first.
            if (ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
              request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            } else {
              // Only one mic request waits at a time. An older one is denied so its page request
              // settles.
              if (pendingMic != null) pendingMic.deny();
              pendingMic = request;
              suppressRelock = true;               // the app stays in front
              ActivityCompat.requestPermissions(MainActivity.this,
                  new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
            }
          } else {
            request.deny();
          }
        });
      }

      @Override
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // An earlier chooser callback is answered with null (cancel) before it is replaced, so
        // that file input is released.
        if (pendingChooser != null) pendingChooser.onReceiveValue(null);
        pendingChooser = cb;
        try {
          suppressRelock = true;                   // system document picker is in front
          startActivityForResult(params.createIntent(), REQ_CHOOSER);
        } catch (Exception e) {
          pendingChooser = null;
          cb.onReceiveValue(null);
        }
        // Returning true takes ownership of cb. If the picker cannot start, cb is answered with
        // null at once.
        return true;
      }
    });

    webView.addJavascriptInterface(new Bridge(), "KarnaNative");
    webView.addJavascriptInterface(new FbBridge(this, webView), "KarnaFb");

    // Back: let the page close its topmost modal, else move the app to the background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        webView.evaluateJavascript(
            "(window.__karnaBack&&window.__karnaBack())?'y':'n'", r -> {
              // evaluateJavascript returns its result JSON-encoded, so 'y' arrives as "\"y\"",
              // hence contains. A null result or 'n' means the page did not handle Back, so the
              // task goes to the background.
              if (r == null || !r.contains("y")) moveTaskToBack(true);
            });
      }
    });

    // Loaded after the clients and bridges are registered, so the first page already sees
    // window.KarnaNative.
    webView.loadUrl(START_URL);

    // Keep the periodic auto-backup job in sync with the opt-in state.
    if (DriveBackup.isSet(this) && DriveBackup.isAuto(this)) DriveBackupWorker.schedule(this);
    else DriveBackupWorker.cancel(this);
  }

  // ---- Mic runtime permission result ----
  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
    super.onRequestPermissionsResult(code, perms, grants);
    // An empty grants array, e.g. an interrupted request, is treated as a denial.
    if (code == REQ_MIC && pendingMic != null) {
      if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
        pendingMic.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
      else pendingMic.deny();
      pendingMic = null;
      // The prompt only pauses the app, so no onStart clears the flag it set: the answer does.
      suppressRelock = false;
    }
  }

  // ---- System theme follows (dark ↔ light) without restart ----
  private boolean isNight() {
    int m = getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK;
    return m == Configuration.UI_MODE_NIGHT_YES;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // isNight() is inserted as the literal true or false.
    runJs("window.__karnaSysTheme&&window.__karnaSysTheme(" + isNight() + ")");
  }

  // ---- Biometric lock ----
  @Override
  protected void onStop() {
    super.onStop();
    stoppedAt = System.currentTimeMillis();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The lock fires only when the app was stopped for more than 30 s and no app-opened system
    // surface was in front. A stoppedAt of 0 means no stop yet, so the first start never locks.
    // For example, stopped at t and back at t+31 s locks, while back at t+20 s does not.
    if (stoppedAt > 0 && !suppressRelock
        && System.currentTimeMillis() - stoppedAt > RELOCK_AFTER_MS) {
      runJs("window.__karnaLock&&window.__karnaLock()");
    }
    // The flag is cleared on every start, so it covers only one trip out to a picker, prompt or
    // viewer. A later ordinary stop relocks again.
    suppressRelock = false;
    catchUpBackup();   // run a due auto-backup on return
  }

  // ---- Lifecycle: free the WebView + IO thread ----
  @Override
  protected void onDestroy() {
    // Destroyed before super so no page script outlives the activity. Queued IO tasks still finish
    // after shutdown.
    if (webView != null) webView.destroy();
    io.shutdown();
    super.onDestroy();
  }

  private void runJs(final String code) {
    // evaluateJavascript must be called on the UI thread. Calls after the WebView is gone are
    // skipped.
    runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(code, null); });
  }

  // ---- Activity results back into the page ----
  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_CHOOSER) {
      // A result that arrives after the callback was already answered is ignored.
      if (pendingChooser == null) return;
      pendingChooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
      pendingChooser = null;
    } else if (req == REQ_EXPORT) {
      boolean ok = false;
      if (res == RESULT_OK && data != null && data.getData() != null && pendingExport != null) {
        // "wt" truncates, so overwriting a longer existing file leaves none of its old tail.
        try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
          if (out != null) { out.write(pendingExport); ok = true; }
        } catch (Exception ignored) {}
      }
      // The pending bytes are dropped in every case. The page gets true only when the bytes were
      // actually written.
      pendingExport = null;
      runJs("window.__karnaSaved&&window.__karnaSaved(" + ok + ")");
    } else if (req == REQ_IMPORT) {
      // A canceled import pick sends nothing to the page.
      if (res == RESULT_OK && data != null && data.getData() != null) {
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] buf = new byte[8192]; int n;
          while (in != null && (n = in.read(buf)) > 0) bo.write(buf, 0, n);
          String text = new String(bo.toByteArray(), StandardCharsets.UTF_8);
          // quote() turns the text into a JS string literal, so quotes and newlines cannot break
          // the call.
          runJs("window.__karnaImport&&window.__karnaImport(" + JSONObject.quote(text) + ")");
        } catch (Exception e) {
          runJs("window.__karnaImport&&window.__karnaImport(null)");
        }
      }
    } else if (req == REQ_BACKUP_CHOOSE) {
      if (res == RESULT_OK && data != null && data.getData() != null) {
        final Uri u = data.getData();
        boolean persisted = true;
        try {
          // A persisted read/write grant lets later backups, including the scheduled job, keep
          // writing after a restart.
          getContentResolver().takePersistableUriPermission(u,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        catch (SecurityException e) { persisted = false; }     // provider does not allow persisting
        final boolean persistable = persisted;
        io.execute(() -> {
          if (!persistable) {
            // Best effort: write the current snapshot to the chosen document once.
            try {
              byte[] old = DriveBackup.readSnapshot(this);
              if (old != null) DriveBackup.writeTo(getContentResolver(), u, old);
            } catch (Exception ignored) {}
            // Without a persistable grant the target is not stored. This is reported as an error
            // even when the one-time write worked.
            backupEvent("error", "NOT_PERSISTENT", null);
            return;
          }
          DriveBackup.setTarget(this, u);
          if (DriveBackup.isAuto(this)) DriveBackupWorker.schedule(this);
          try {
            DriveBackup.backupNow(this);
            backupEvent("set", null, null);
          } catch (DriveBackup.NoDataException e) {
            // A location with no snapshot yet still counts as set.
            backupEvent("set", null, null);                    // nothing to write yet
          } catch (Exception e) {
            backupEvent("error", "WRITE", e.getMessage());
          }
        });
      } else backupEvent("error", "CANCELED", null);
    }
  }

  // ---- Backup events back to the page (window.__karnaDrive) ----
  private void backupEvent(String type, String code, String msg) {
    // Values are escaped by org.json.
    JSONObject o = new JSONObject();
    try {
      o.put("type", type);
      if (code != null) o.put("code", code);
      if (msg != null) o.put("message", msg);
    } catch (Exception ignored) {}
    // JSONObject.toString() yields an object literal the page receives directly.
    runJs("window.__karnaDrive&&window.__karnaDrive(" + o + ")");
  }

  /** On app start: back up once if auto-backup is on, there is new data and ≥24 h passed since the last backup. */
  private void catchUpBackup() {
    if (!DriveBackup.isSet(this) || !DriveBackup.isAuto(this)) return;
    if (!DriveBackup.hasNewData(this)) return;
    long last = DriveBackup.prefs(this).getLong("lastBackup", 0);
    // A missing lastBackup reads as 0, so a never-backed-up target is always due.
    if (System.currentTimeMillis() - last < DriveBackup.DAY_MS) return;
    io.execute(() -> {
      try {
        DriveBackup.backupNow(this);
      } catch (SecurityException e) {
        // Access to the location was lost: persist so the settings can ask to relink.
        DriveBackup.setError(this, "NEEDS_LOCATION");
      } catch (Exception ignored) {
        // best effort
      }
    });
  }

  /**
   * Must stay distinct from the other request codes, which are matched in onActivityResult.
   */
  private static final int REQ_BACKUP_CHOOSE = 1004;   // SAF "create document" for the auto-backup file

  /** Paints the top and bottom strips (and the backgrounds behind them) in the page's colors. */
  private void paintBars(int top, int bottom) {
    if (barTop != null) barTop.setBackgroundColor(top);
    if (barBottom != null) barBottom.setBackgroundColor(bottom);
    // The root and WebView backgrounds follow the bottom color, so any gap or overscroll matches
    // the nav strip.
    if (root != null) root.setBackgroundColor(bottom);
    if (webView != null) webView.setBackgroundColor(bottom);
  }

  // ---- JS ⇄ native bridge (window.KarnaNative) ----
  public class Bridge {
    /** Single-color tint: same color and icon appearance for top and bottom. */
    @JavascriptInterface
    public void setSystemBars(final String hex, final boolean lightIcons) {
      // Bridge calls arrive on a WebView background thread, so view and window work is posted to
      // the UI thread. A bad hex makes parseColor throw, and then nothing changes.
      runOnUiThread(() -> { try { int c = Color.parseColor(hex); paintBars(c, c);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(lightIcons);
        ic.setAppearanceLightNavigationBars(lightIcons); } catch (Exception ignored) {} });
    }

    /** Paint the top (status) and bottom (nav) bars independently, each with its own icon appearance. */
    @JavascriptInterface
    public void setBars(final String topHex, final boolean statusLight,
                        final String bottomHex, final boolean navLight) {
      runOnUiThread(() -> { try {
        // Both colors are parsed before anything is painted, so one bad value leaves both bars as
        // they were.
        int tc = Color.parseColor(topHex), bc = Color.parseColor(bottomHex);
        paintBars(tc, bc);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(statusLight);
        ic.setAppearanceLightNavigationBars(navLight);
      } catch (Exception ignored) {} });
    }

    /** Current system day/night (live changes arrive via window.__karnaSysTheme). */
    @JavascriptInterface
    public boolean systemDark() { return isNight(); }

    /** True when a biometric or the device credential can authenticate. */
    @JavascriptInterface
    public boolean biometricAvailable() {
      // Accepts a weak biometric or the device PIN, pattern or password.
      return BiometricManager.from(MainActivity.this).canAuthenticate(BIO_AUTH)
          == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Show the system authentication prompt; result comes back via window.__karnaBio(bool). */
    @JavascriptInterface
    public void authenticate(final String title, final String subtitle) {
      runOnUiThread(() -> {
        BiometricPrompt bp = new BiometricPrompt(MainActivity.this,
            ContextCompat.getMainExecutor(MainActivity.this),
            new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                runJs("window.__karnaBio&&window.__karnaBio(true)");
              }
              // Cancellation and errors are treated alike.
              @Override public void onAuthenticationError(int code, CharSequence s) {
                runJs("window.__karnaBio&&window.__karnaBio(false)");
              }
            });
        // Failed matches leave the prompt open. The page hears back only on success or on an error
        // or cancel.
        bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title).setSubtitle(subtitle).setAllowedAuthenticators(BIO_AUTH).build());
      });
    }

    /** Open the bundled user guide (assets/guide.pdf) in an installed PDF reader, else export it. */
    @JavascriptInterface
    public void openGuide() {
      runOnUiThread(() -> {
        byte[] pdf;
        try (InputStream in = getAssets().open("guide.pdf")) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] buf = new byte[16384]; int n;
          while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
          pdf = bo.toByteArray();
        } catch (IOException e) {
          runJs("window.__karnaGuideFailed&&window.__karnaGuideFailed()");
          return;
        }
        try {
          File dir = new File(getCacheDir(), "docs");
          // A missing cache directory fails over to the export path, like any other failure below.
          if (!dir.exists() && !dir.mkdirs()) throw new IOException("no cache dir");
          File out = new File(dir, "Karna-guide.pdf");
          try (OutputStream os = new FileOutputStream(out)) { os.write(pdf); }
          // The authority must match a FileProvider declared with packageName + ".files".
          Uri uri = FileProvider.getUriForFile(MainActivity.this,
              getPackageName() + ".files", out);
          Intent v = new Intent(Intent.ACTION_VIEW);
          v.setDataAndType(uri, "application/pdf");
          v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          suppressRelock = true;                   // the external viewer is in front
          startActivity(v);
        } catch (ActivityNotFoundException e) {
          // No PDF viewer installed — let the user save it instead.
          startExport("Karna-guide.pdf", pdf, "application/pdf");
        } catch (Exception e) {
          startExport("Karna-guide.pdf", pdf, "application/pdf");
        }
      });
    }

    /** Save text from the page to a user-chosen location. */
    @JavascriptInterface
    public void saveFile(String filename, String content, String mime) {
      // A null content string saves an empty file.
      startExport(filename, content == null ? new byte[0]
          : content.getBytes(StandardCharsets.UTF_8), mime);
    }

    /** Save binary data the page passes as base64; invalid base64 reports false to __karnaSaved. */
    @JavascriptInterface
    public void saveFileBase64(String filename, String base64, String mime) {
      byte[] bytes;
      try { bytes = Base64.decode(base64, Base64.DEFAULT); }
      catch (IllegalArgumentException e) {
        runJs("window.__karnaSaved&&window.__karnaSaved(false)");
        return;
      }
      startExport(filename, bytes, mime);
    }

    /** Share a base64 PNG through a temporary cache file and the system share sheet. */
    @JavascriptInterface
    public void shareImage(String filename, String base64) {
      runOnUiThread(() -> {
        try {
          byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
          File dir = new File(getCacheDir(), "docs");
          if (!dir.exists() && !dir.mkdirs()) throw new IOException("no cache dir");
          // Every character outside A-Za-z0-9._- becomes '_', e.g. "my chart/1.png" becomes
          // "my_chart_1.png" and a null name becomes "null". The same name overwrites the earlier
          // cache file.
          File out = new File(dir, String.valueOf(filename).replaceAll("[^A-Za-z0-9._-]", "_"));
          try (OutputStream os = new FileOutputStream(out)) { os.write(bytes); }
          Uri uri = FileProvider.getUriForFile(MainActivity.this,
              getPackageName() + ".files", out);
          Intent send = new Intent(Intent.ACTION_SEND);
          send.setType("image/png");
          send.putExtra(Intent.EXTRA_STREAM, uri);
          // The ClipData carries the URI so the read grant reaches the app picked in the chooser.
          send.setClipData(ClipData.newRawUri("", uri)); // the recipient can read it
          send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          suppressRelock = true;                   // the share sheet is in front
          startActivity(Intent.createChooser(send, null));
        } catch (Exception e) {
          runJs("window.__karnaShareFailed&&window.__karnaShareFailed()");
        }
      });
    }

    /**
     * Only the latest export is kept. Starting another before the picker returns replaces the
     * bytes that will be written.
     */
    private void startExport(String filename, byte[] data, String mime) {
      runOnUiThread(() -> {
        pendingExport = data;
        suppressRelock = true;
        // Parameters are stripped from the MIME type, e.g. "text/csv;charset=utf-8" becomes
        // "text/csv". A null or empty type falls back to application/octet-stream.
        String type = (mime != null && !mime.isEmpty()) ? mime.split(";")[0] : "application/octet-stream";
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        i.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(i, REQ_EXPORT);
      });
    }

    /** Open a file picker; the chosen file's text is delivered to window.__karnaImport(text|null). */
    @JavascriptInterface
    public void pickFile() {
      runOnUiThread(() -> {
        suppressRelock = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, REQ_IMPORT);
      });
    }

    // ---- Auto backup ----

    /** Store the page's current data snapshot for the backup. */
    @JavascriptInterface
    public void storeSnapshot(String json) {
      // A null or empty snapshot is ignored, so the stored one is never replaced with nothing.
      // Write failures are silent.
      if (json != null && !json.isEmpty()) {
        io.execute(() -> {
          try {
            DriveBackup.writeSnapshot(MainActivity.this, json);
          } catch (Exception ignored) {}
        });
      }
    }

    /** Current auto-backup state as JSON (see DriveBackup.status for the shape). */
    @JavascriptInterface
    public String autoBackupStatus() {
      // Runs on the bridge thread and returns synchronously to the page.
      return DriveBackup.status(MainActivity.this).toString();
    }

    /** Let the user pick the backup file location; the result is handled in onActivityResult. */
    @JavascriptInterface
    public void autoBackupChoose() {
      runOnUiThread(() -> {
        suppressRelock = true;                       // the picker is a system window
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/json");
        i.putExtra(Intent.EXTRA_TITLE, "Karna-backup.json");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, REQ_BACKUP_CHOOSE);
      });
    }

    /** Back up on demand; the result arrives via window.__karnaDrive. */
    @JavascriptInterface
    public void autoBackupNow() {
      io.execute(() -> {
        try {
          DriveBackup.backupNow(MainActivity.this);
          backupEvent("backed-up", null, null);
        } catch (DriveBackup.NoDataException e) {
          backupEvent("error", "NO_DATA", null);
        } catch (SecurityException e) {
          DriveBackup.setError(MainActivity.this, "NEEDS_LOCATION");
          backupEvent("error", "NEEDS_LOCATION", null);
        } catch (IOException e) {
          backupEvent("error", "WRITE", e.getMessage());
        }
      });
    }

    /** Restore: read the backup and hand it to the page's import flow. */
    @JavascriptInterface
    public void autoBackupRestore() {
      io.execute(() -> {
        try {
          String json = DriveBackup.readBackup(MainActivity.this);
          // A restore goes through the same page import path as a picked file.
          runJs("window.__karnaImport&&window.__karnaImport(" + JSONObject.quote(json) + ")");
        } catch (SecurityException e) {
          backupEvent("error", "NEEDS_LOCATION", null);
        } catch (IOException e) {
          backupEvent("error", "WRITE", e.getMessage());
        }
      });
    }

    /** Toggle the automatic backup and schedule or cancel the job. */
    @JavascriptInterface
    public void autoBackupSetAuto(boolean on) {
      // The preference is saved first. The job is scheduled only when a location is also set.
      DriveBackup.prefs(MainActivity.this).edit().putBoolean("auto", on).apply();
      if (on && DriveBackup.isSet(MainActivity.this)) DriveBackupWorker.schedule(MainActivity.this);
      else DriveBackupWorker.cancel(MainActivity.this);
    }

    /** Unlink the backup location and cancel the scheduled job. */
    @JavascriptInterface
    public void autoBackupClear() {
      io.execute(() -> {
        DriveBackupWorker.cancel(MainActivity.this);        // cancel the job before forgetting
        DriveBackup.clear(MainActivity.this);
        backupEvent("status", null, null);
      });
    }

    /**
     * Always false.
     */
    @JavascriptInterface
    public boolean isStore() { return false; }
  }
}
