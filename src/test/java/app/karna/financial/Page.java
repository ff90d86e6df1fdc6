/*
 * Shared harness for the other tests. launch starts the app as Android would, and the Recorder
 * shadow logs every script the app evaluates into scripts, which await, events and fb read back.
 * State is static. Each launch clears scripts, controller points at the newest activity, and calls
 * keeps growing so every fb call gets a fresh id. The helpers read the last launched activity's
 * WebView and its recorded scripts, so a test must launch before using them.
 */
package app.karna.financial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its start does, and reads what the app hands back to the page. */
public final class Page {

  /** Every script the app evaluated in its WebView, in order. */
  static final List<String> scripts = new ArrayList<>();
  /**
   * Only ever incremented, so ids stay unique within the process and a reply to an earlier call
   * cannot match a new one.
   */
  private static int calls;
  /** The controller of the last launched activity (lifecycle steps). */
  static ActivityController<MainActivity> controller;

  /** Records each evaluateJavascript call (robolectric.properties installs it). */
  @Implements(WebView.class)
  public static class Recorder extends ShadowWebView {
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Records the script before delegating, so ShadowWebView still tracks the last script and
      // callback that tests read.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The platform's reading of a picker's answer, which needs a WebView provider that Robolectric lacks. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // Returns a one-element array for a successful answer that carries data, and null for a
      // cancel or an empty answer.
      return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
          ? new Uri[] { data.getData() } : null;
    }
  }

  private Page() {}

  /** Android's part of the start (the manifest's startup provider), then MainActivity. */
  static MainActivity launch() {
    scripts.clear();
    // The startup provider is set up only while WorkManager reports itself uninitialized, so
    // repeated launches don't initialize it twice.
    if (!WorkManager.isInitialized()) {
      Robolectric.setupContentProvider(InitializationProvider.class,
          "app.karna.financial.androidx-startup");
    }
    try { // each test has new app folders, while FileProvider keeps its roots for the process
      Field roots = FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // setup takes the activity through create, start and resume, so its WebView and bridges exist
    // when launch returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  static WebView web(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    // Depends on the activity's layout putting a container first under content and the WebView
    // first inside that container.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static ShadowWebView shadow(MainActivity a) { return Shadow.extract(web(a)); }

  /** The object registered as window.[name]. */
  static Object bridge(MainActivity a, String name) {
    return shadow(a).getJavascriptInterface(name);
  }

  /** Runs the main looper, letting background work land, until a script holding part arrives. */
  static String await(String part) throws InterruptedException {
    // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, giving background threads
    // time to post their results to the main looper.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Searches newest first and returns the latest match. A matching script from earlier in the
      // same test satisfies the wait as well, so a caller expecting a repeat must clear scripts
      // first.
      for (int j = scripts.size() - 1; j >= 0; j--) if (scripts.get(j).contains(part)) return scripts.get(j);
      Thread.sleep(10);
    }
    throw new AssertionError("never reached the page: " + part);
  }

  /** A request for url, as the WebView hands it to its client. */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Lets queued and background work finish. */
  static void settle() throws InterruptedException {
    // A fixed 20 rounds of idling and 10 ms sleeps. Unlike await, it waits for nothing in
    // particular.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Calls window.KarnaFb.call as the page does; returns what reaches __karnaFbDone. */
  static JSONObject fb(MainActivity a, String op, String json) throws Exception {
    String id = "c" + (++calls);
    ((FbBridge) bridge(a, "KarnaFb")).call(id, op, json);
    // Waits for the done script whose first argument is this call's quoted id, for example
    // __karnaFbDone("c7", …), then parses its reply.
    return args(await("__karnaFbDone(" + JSONObject.quote(id) + ","));
  }

  /** Everything sent to __karnaFbEvent(name, ...) so far. */
  static List<JSONObject> events(String name) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String s : scripts)
      if (s.contains("__karnaFbEvent(" + JSONObject.quote(name) + ",")) out.add(args(s));
    return out;
  }

  private static JSONObject args(String script) throws Exception {
    // Takes the text from the first quote after "(" up to two characters before the end, wraps it
    // in brackets as a JSON array, and reads the second element, a JSON string that is then parsed
    // as the object. For example, __karnaFbDone("c1","{\"ok\":true}"); yields {"ok":true}.
    return new JSONObject(new JSONArray("[" + script.substring(script.indexOf("(\"") + 1,
        script.length() - 2) + "]").getString(1));
  }
}
