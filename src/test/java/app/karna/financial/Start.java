/*
 * Launches the main activity under Robolectric, prints the URL it last loaded, then prints the
 * class of the object behind each of the window names KarnaNative and KarnaFb.
 */
package app.karna.financial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: Robolectric is its host (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    MainActivity a = Page.launch();
    System.out.println("Karna started: " + Page.shadow(a).getLastLoadedUrl());
    for (String name : new String[] { "KarnaNative", "KarnaFb" })
      System.out.println("window." + name + ": " + Page.bridge(a, name).getClass().getName());
  }
}
