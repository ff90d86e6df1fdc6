/*
 * Drives the KarnaNative bridge and the WebView's clients as the page and the user would. Each
 * call is checked against what the activity then starts, the file it writes, or the callback
 * script that reaches the page through Page.await. Pickers are answered with temp files through
 * receiveResult, so the app's result handling runs as it does after a real choice. The field
 * initializers launch a new activity for each test, which also clears the recorded scripts.
 */
package app.karna.financial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** N2-N12, N15: window.KarnaNative and the WebView's clients, driven as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

  private final MainActivity a = Page.launch();
  private final MainActivity.Bridge b = (MainActivity.Bridge) Page.bridge(a, "KarnaNative");

  /**
   * Reads a strip's colour, which requires setBars to have given it a ColorDrawable background.
   */
  private int color(View v) { return ((ColorDrawable) v.getBackground()).getColor(); }

  /** The picker Android would show answers with a file of its own. */
  private Uri answer(IntentForResult picked, String text) throws Exception {
    File f = File.createTempFile("picked", ".txt");
    Files.writeString(f.toPath(), text);
    Uri u = Uri.fromFile(f);
    // The result carries the file: URI as its data, which is where both the bridge's pickers and
    // the page's file input read the choice.
    shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(u));
    return u;
  }

  @Test
  public void setBarsPaintsTheStripsAndABadHexChangesNothing() {
    // The WebView's parent holds the two bar strips at children 1 and 2. The parent itself, and
    // the WebView's background, take the bottom colour.
    ViewGroup root = (ViewGroup) Page.web(a).getParent();
    b.setBars("#112233", true, "#445566", false);
    // #112233 is stored fully opaque as 0xFF112233.
    assertEquals(0xFF112233, color(root.getChildAt(1)));
    assertEquals(0xFF445566, color(root.getChildAt(2)));
    assertEquals(0xFF445566, color(root));
    assertEquals(0xFF445566, Page.shadow(a).getBackgroundColor());
    // One invalid colour makes the whole call change nothing, even though its first colour is
    // valid. A bad setSystemBars colour likewise leaves both strips as they were.
    b.setBars("#778899", true, "teal-ish", false);
    b.setSystemBars("nope", true);
    assertEquals(0xFF112233, color(root.getChildAt(1)));
    assertEquals(0xFF445566, color(root.getChildAt(2)));
  }

  @Test
  public void systemDarkFollowsTheNightFlagAndChangesReachThePage() throws Exception {
    RuntimeEnvironment.setQualifiers("+night");
    assertTrue(b.systemDark());
    // onConfigurationChanged is called by hand with the new configuration, and the app must push
    // the new value to __karnaSysTheme.
    a.onConfigurationChanged(a.getResources().getConfiguration());
    Page.await("__karnaSysTheme(true)");
    RuntimeEnvironment.setQualifiers("+notnight");
    assertFalse(b.systemDark());
    a.onConfigurationChanged(a.getResources().getConfiguration());
    Page.await("__karnaSysTheme(false)");
  }

  @Test
  public void biometricPromptAnswersThePage() throws Exception {
    ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class)))
        .setCanAuthenticate(true);
    assertTrue(b.biometricAvailable());
    b.authenticate("Unlock", "Karna");
    // The looper is drained first so the prompt session exists before the shadow completes it.
    Page.settle();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    Page.await("__karnaBio(true)");
    b.authenticate("Unlock", "Karna");
    Page.settle();
    // An error result must report false to the page.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "canceled");
    Page.await("__karnaBio(false)");
  }

  @Test
  @Config(instrumentedPackages = "app.karna.financial") // the app reads the clock the test moves
  public void longAbsenceLocksButAnAppOpenedPickerDoesNot() throws Exception {
    // Starting a picker marks the following stop as the app's own doing, so 31 seconds away does
    // not produce __karnaLock.
    b.pickFile();
    Page.controller.pause().stop();
    // idleFor advances the looper clock. The app's package is instrumented, so the app reads the
    // moved clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    Page.controller.start().resume();
    Page.settle();
    assertFalse(Page.scripts.toString().contains("__karnaLock()"));
    // The mic prompt only pauses the app; once answered, the next long absence locks.
    Page.shadow(a).getWebChromeClient().onPermissionRequest(new MicRequest("https://appassets.androidplatform.net/"));
    // Answers the microphone permission request the chrome client raised. This ends that pause, so
    // the next 31-second absence must lock.
    a.onRequestPermissionsResult(1005, new String[] { android.Manifest.permission.RECORD_AUDIO }, new int[] { -1 });
    Page.controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    Page.controller.start().resume();
    // This time the lock script must arrive.
    Page.await("__karnaLock()");
  }

  @Test
  public void openGuideShowsThePdfThroughTheFileProvider() throws Exception {
    // The guide is copied from assets into the cache docs folder and offered as a FileProvider
    // content URI of type application/pdf. The byte comparison below proves the copy is exact.
    b.openGuide();
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertEquals("content://app.karna.financial.files/docs/Karna-guide.pdf", view.getData().toString());
    assertArrayEquals(a.getAssets().open("guide.pdf").readAllBytes(),
        Files.readAllBytes(new File(a.getCacheDir(), "docs/Karna-guide.pdf").toPath()));
  }

  @Test
  public void openGuideWithoutAViewerExportsThePdf() throws Exception {
    // With checkActivities on, startActivity fails when nothing resolves. With no PDF viewer
    // present, the app then falls back to a save picker. The picker registered here answers
    // CREATE_DOCUMENT for PDFs in the openable and default categories.
    shadowOf(a.getApplication()).checkActivities(true);
    ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
    IntentFilter createDocument = IntentFilter.create(Intent.ACTION_CREATE_DOCUMENT, "application/pdf");
    createDocument.addCategory(Intent.CATEGORY_DEFAULT);
    createDocument.addCategory(Intent.CATEGORY_OPENABLE);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, createDocument);
    b.openGuide();
    Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals("Karna-guide.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
  }

  @Test
  public void saveFileWritesThePickedDocument() throws Exception {
    // The charset parameter is stripped from the MIME type before it goes on the picker intent.
    b.saveFile("k.csv", "a,b\n1,2", "text/csv;charset=utf-8");
    IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals("text/csv", picker.intent.getType());
    // The picked file starts out longer than the CSV. The exact read-back therefore shows the
    // write replaces the old content rather than overlaying it.
    Uri u = answer(picker, "older and longer content");
    Page.await("__karnaSaved(true)");
    assertEquals("a,b\n1,2", Files.readString(new File(u.getPath()).toPath()));
  }

  @Test
  public void exportFailuresReportFalse() throws Exception {
    // Undecodable Base64 reports false without any picker answer.
    b.saveFileBase64("k.png", "not base64!", "image/png");
    Page.await("__karnaSaved(false)");
    // await returns any earlier matching script, and the next expected script is identical, so the
    // list is cleared first.
    Page.scripts.clear();
    b.saveFileBase64("k.png", "AAEC", "image/png");
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    // A canceled save picker also reports false.
    Page.await("__karnaSaved(false)");
  }

  @Test
  public void shareImageSendsTheCacheFileThroughAChooser() throws Exception {
    // The name my chart/1.png becomes my_chart_1.png, with the space and slash each replaced by an
    // underscore. The bytes land in the cache docs folder behind the FileProvider URI.
    b.shareImage("my chart/1.png", Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP));
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    assertEquals("content://app.karna.financial.files/docs/my_chart_1.png",
        send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
    assertArrayEquals(new byte[] { 1, 2, 3 },
        Files.readAllBytes(new File(a.getCacheDir(), "docs/my_chart_1.png").toPath()));
  }

  @Test
  public void pickFileImportsThePickedText() throws Exception {
    b.pickFile();
    IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    answer(picker, "{\"rows\":[1]}");
    // The file's text reaches __karnaImport as a JSON string literal, hence the escaped quotes.
    Page.await("__karnaImport(\"{\\\"rows\\\":[1]}\")");
  }

  @Test
  public void pageFileInputGetsThePickedUri() throws Exception {
    // A one-slot array lets the lambda store the value the callback receives.
    Uri[][] got = { null };
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { "image/*" }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    // Returning true means the app took over the chooser. The picked Uri array reaches the
    // callback once the picker answers, through Page's ChooserResult.
    assertTrue(Page.shadow(a).getWebChromeClient().onShowFileChooser(Page.web(a), r -> got[0] = r, params));
    Uri u = answer(shadowOf(a).getNextStartedActivityForResult(), "img");
    assertArrayEquals(new Uri[] { u }, got[0]);
  }

  /**
   * PermissionRequest that asks for audio capture from a given origin. answer records whether the
   * client granted or denied it.
   */
  private static class MicRequest extends PermissionRequest {
    final String origin;
    String answer = "";
    MicRequest(String origin) { this.origin = origin; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE }; }
    public void grant(String[] resources) { answer = "granted"; }
    public void deny() { answer = "denied"; }
  }

  @Test
  public void microphoneIsGrantedToTheLocalOriginOnly() {
    // With RECORD_AUDIO already granted to the app, the page's own origin gets the microphone and
    // any other origin is denied.
    shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    MicRequest local = new MicRequest("https://appassets.androidplatform.net/");
    MicRequest other = new MicRequest("https://example.com/");
    Page.shadow(a).getWebChromeClient().onPermissionRequest(local);
    Page.shadow(a).getWebChromeClient().onPermissionRequest(other);
    assertEquals("granted", local.answer);
    assertEquals("denied", other.answer);
  }

  @Test
  public void backAsksThePageThenLeavesWhenItSaysNo() {
    // Back asks the page through __karnaBack. The callback value "n", a JSON string, means the
    // page did not handle it, so the app moves its task to the back.
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(Page.shadow(a).getLastEvaluatedJavascript().contains("__karnaBack"));
    Page.shadow(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }

  @Test
  public void otherHostsOpenOutsideAndTheLocalHostStays() {
    android.webkit.WebViewClient client = Page.shadow(a).getWebViewClient();
    // false keeps asset-host navigation inside the WebView. true means the app handled the URL
    // itself by starting a VIEW intent for it.
    assertFalse(client.shouldOverrideUrlLoading(Page.web(a),
        Page.request("https://appassets.androidplatform.net/assets/help.html")));
    assertTrue(client.shouldOverrideUrlLoading(Page.web(a), Page.request("https://example.com/terms")));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://example.com/terms", out.getDataString());
    // isStore must answer false in this test setup.
    assertFalse(b.isStore());
  }
}
