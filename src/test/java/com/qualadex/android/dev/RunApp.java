/*
 * Runs LaunchApp as a JUnit class from a plain main method. It first checks that the manifest's
 * Application class and launcher activity can be loaded, and exits with status 2 if not. It then
 * makes sure a backend is reachable and passes its address through the qualadex.api.base system
 * property. The exit status is 0 on success and 1 on any test failure.
 */
package com.qualadex.android.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app outside the test suite: Robolectric only boots inside a JUnit runner, so this main()
 * hands LaunchApp to JUnitCore. mvn -q test-compile exec:exec@run [-Drun.interactive=true]
 */
public final class RunApp {
  public static void main(String[] args) throws Exception {
    // the Application and the launcher activity must be compiled (see kept-out.txt) before the app can start
    String manifest = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/AndroidManifest.xml")));
    // The Application's name is the first android:name attribute inside the application tag.
    java.util.regex.Matcher app = java.util.regex.Pattern.compile("<application[^>]*android:name=\"([\\w.]+)\"").matcher(manifest);
    // DOTALL lets the match cross lines, while the tempered dot keeps it inside one activity
    // element, so the name belongs to the activity whose own body has the LAUNCHER category.
    java.util.regex.Matcher launcher = java.util.regex.Pattern.compile(
        "<activity[^>]*android:name=\"([\\w.]+)\"[^>]*>(?:(?!</activity>).)*category.LAUNCHER", java.util.regex.Pattern.DOTALL).matcher(manifest);
    for (java.util.regex.Matcher m : new java.util.regex.Matcher[] {app, launcher}) {
      // A pattern that finds nothing is skipped rather than treated as an error.
      if (!m.find()) continue;
      try {
        // The class is loaded without being initialized, so only its presence is checked.
        Class.forName(m.group(1), false, RunApp.class.getClassLoader());
      } catch (ClassNotFoundException e) {
        System.err.println("[run] cannot start the app yet: " + m.group(1) + " is not compiled (kept-out.txt says what it waits for)");
        System.exit(2);
      }
    }
    // the app's backend: the stand-in of stubs/backend, unless qualadex.api.base points elsewhere
    if (System.getProperty("qualadex.api.base") == null) {
      int port = Integer.getInteger("run.port", com.qualadex.backend.Backend.DEFAULT_PORT);
      try {
        port = com.qualadex.backend.Backend.start(port);
        System.out.println("[run] backend stand-in started on port " + port);
      } catch (java.net.BindException e) {
        System.out.println("[run] port " + port + " in use: using the backend already running there");
      }
      System.setProperty("qualadex.api.base", "http://localhost:" + port);
    }
    Result r = new JUnitCore().run(LaunchApp.class);
    r.getFailures().forEach(f -> { System.err.println(f.getMessage()); System.err.println(f.getTrace()); });
    com.qualadex.backend.Backend.stop();
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
