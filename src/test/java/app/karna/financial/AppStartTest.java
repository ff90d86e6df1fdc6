/*
 * Launches MainActivity and checks what start-up must leave in place. The WebView's first URL is
 * the index page on the asset host. Its client serves that page byte-for-byte from the APK assets
 * and serves app.js as text/javascript. Both JavaScript interfaces are registered, and no backup
 * work is left pending.
 */
package app.karna.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** N1: the launch. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void launchLoadsThePageFromTheAssetsWithBothBridges() throws Exception {
    MainActivity a = Page.launch();
    String start = "https://appassets.androidplatform.net/assets/index.html";
    assertEquals(start, Page.shadow(a).getLastLoadedUrl());

    WebView web = Page.web(a);
    // Calling the client's interceptor directly takes the place of the WebView's own fetch. A null
    // response for the start URL would fail at getData.
    WebResourceResponse page = Page.shadow(a).getWebViewClient().shouldInterceptRequest(web, Page.request(start));
    try (InputStream in = page.getData();
         InputStream asset = a.getAssets().open("index.html")) {
      assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8),
          new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    WebResourceResponse js = Page.shadow(a).getWebViewClient()
        .shouldInterceptRequest(web, Page.request("https://appassets.androidplatform.net/assets/app.js"));
    assertEquals("text/javascript", js.getMimeType());

    assertTrue(Page.bridge(a, "KarnaNative") instanceof MainActivity.Bridge);
    assertTrue(Page.bridge(a, "KarnaFb") instanceof FbBridge);

    // Every backup work item under the unique name must be finished; an empty list, with nothing
    // ever enqueued, passes too.
    for (WorkInfo w : WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork(DriveBackupWorker.WORK_NAME).get())
      assertTrue(w.getState().isFinished());
  }
}
