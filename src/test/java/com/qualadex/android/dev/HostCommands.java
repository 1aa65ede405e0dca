/*
 * Carries out the runner's one-line commands for what Android's system side would do. The first
 * word picks a handler, and the rest is the argument with one pair of surrounding quotes removed.
 * Each handler works on the Robolectric application and its shadow services, then calls
 * LaunchApp.settle so the app's reaction finishes before anything is printed. The link command and
 * push both build deep links through link. alarm and push both end by listing notifications, as
 * the notification command does. Widget ids come from one static counter, so placed widgets keep
 * distinct ids for the life of the process.
 */
package com.qualadex.android.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.urbanairship.UAirship;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

/**
 * The runner's commands for the host's part that the launcher, the notification shade and the push service do:
 * deep links, shortcuts, home-screen widgets, alarms, notifications and pushes.
 */
final class HostCommands {
  /**
   * Id for the next placed widget; it starts at 1 and only grows.
   */
  private static int nextWidgetId = 1;

  private HostCommands() { }

  static void run(LaunchApp run, String line) throws Exception {
    // Splits at the first run of whitespace into at most two parts: push "Hi" /x gives push and
    // "Hi" /x.
    String[] cmd = line.trim().split("\\s+", 2);
    // Quotes are stripped only when they wrap the whole argument; "Hi" /x keeps its quotes because
    // it does not end in one.
    String arg = cmd.length > 1 ? cmd[1].replaceAll("^\"(.*)\"$", "$1") : null;
    switch (cmd[0]) {
      case "link": open(run, new Intent(Intent.ACTION_VIEW, link(arg)).addCategory(Intent.CATEGORY_BROWSABLE)); break;
      case "shortcut": shortcut(run, arg); break;
      case "widget": widget(run, arg); break;
      case "alarm": alarm(run); break;
      case "notification": notification(run, arg); break;
      // push gets the raw argument, because its own pattern needs the quotes to tell the text from
      // the link.
      case "push": push(run, cmd.length > 1 ? cmd[1] : null); break;
      // An unknown command prints a question mark and does nothing else.
      default: System.out.println("[run] ?");
    }
  }

  static Context app() {
    return ApplicationProvider.getApplicationContext();
  }

  /** A URI, or a path under the app's deep links: the first path prefix of the launcher activity's VIEW filter. */
  static Uri link(String uriOrPath) {
    // Anything that does not start with a slash is taken as a complete URI, as given.
    if (!uriOrPath.startsWith("/")) return Uri.parse(uriOrPath);
    ComponentName launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent();
    for (IntentFilter f : shadowOf(app().getPackageManager()).getIntentFiltersForActivity(launcher)) {
      if (f.hasAction(Intent.ACTION_VIEW))
        return Uri.parse(f.getDataScheme(0) + "://" + f.getDataAuthority(0).getHost() + f.getDataPath(0).getPath() + uriOrPath.substring(1));
    }
    // Reached only when no filter of the launcher activity has a VIEW action.
    throw new IllegalStateException("no deep links in the manifest");
  }

  /** Starts an intent from outside the app, in a new task as a tapped link or the launcher's shortcut does. */
  static void open(LaunchApp run, Intent intent) throws Exception {
    System.out.println("[run] open " + intent.getAction() + " " + intent.getData());
    // The new-task flag starts the intent as from outside any of the app's tasks, and settle lets
    // the started activity run before the next command.
    run.start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
    run.settle();
  }

  /** Lists the app's published shortcuts, or starts the one with that label as the launcher does. */
  static void shortcut(LaunchApp run, String label) throws Exception {
    // Only dynamic shortcuts are seen. With no label each one is printed; with a label the first
    // whose short label matches is opened and the search ends.
    for (ShortcutInfo s : app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
      if (label == null) System.out.println("[run] shortcut \"" + s.getShortLabel() + "\" " + s.getIntent().getAction() + " " + s.getIntent().getData());
      else if (label.contentEquals(s.getShortLabel())) { open(run, new Intent(s.getIntent())); return; }
    }
    if (label != null) System.out.println("[run] no shortcut " + label);
  }

  /**
   * Without a view: places each home-screen widget the manifest declares (once; a row of the screen wide and as
   * high as it asks), sends its update and prints its views. With an id name or text: clicks that view of a widget.
   */
  static void widget(LaunchApp run, String view) throws Exception {
    AppWidgetManager widgets = AppWidgetManager.getInstance(app());
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
    // Widget providers are the receivers in the app's own package that handle the update
    // broadcast; their metadata names the provider info resource.
    for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
      ComponentName provider = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
      int[] ids = widgets.getAppWidgetIds(provider);
      // A provider is placed only when listing and only if it has no widget yet, so repeating the
      // bare command reuses the same ids.
      if (view == null && ids.length == 0) {
        XmlResourceParser info = app().getResources().getXml(r.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Advances to the root element of the provider info, so its attributes can be read.
        while (info.next() != XmlPullParser.START_TAG) { }
        TypedArray a = app().obtainStyledAttributes(Xml.asAttributeSet(info), new int[] {android.R.attr.minHeight});
        // minHeight comes back in pixels and is divided by density to get dp; at density 3, 330 px
        // gives 110 dp. The width is the full screen width in dp. Min and max are equal, so the
        // widget sees one fixed size.
        int height = Math.round(a.getDimension(0, 0) / app().getResources().getDisplayMetrics().density);
        a.recycle();
        int width = app().getResources().getConfiguration().screenWidthDp;
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        ids = new int[] {nextWidgetId++};
        // The id is bound and then the ENABLED broadcast is sent to the provider, in that order,
        // as for a provider's first widget.
        widgets.bindAppWidgetIdIfAllowed(ids[0], provider, size);
        System.out.println("[run] placed widget " + ids[0] + " " + r.activityInfo.name + " (" + width + "x" + height + " dp)");
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
      }
      // Only the listing form sends an update; a click works on the views already rendered.
      if (view == null) app().sendBroadcast(new Intent(update).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
      run.settle();
      for (int id : ids) {
        View root = shadowOf(widgets).getViewFor(id);
        // When an id has no rendered view the root is null, and nothing is searched for that id.
        View v = root == null || view == null ? null : find(root, view);
        if (view == null) { System.out.println("[run] widget " + id + ":"); print(root, "  "); }
        else if (v != null) { System.out.println("[run] click widget " + id + " " + view + " -> " + v.performClick()); run.settle(); return; }
      }
    }
    // Reached only when no widget had a matching view.
    if (view != null) System.out.println("[run] no widget view " + view);
  }

  /** The shown view of a widget with that id name or text (a text's nearest clickable holder), or null. */
  static View find(View v, String idName) {
    // A hidden view is skipped together with all its children.
    if (v.getVisibility() != View.VISIBLE) return null;
    // An id matches when LaunchApp.safeName gives " #" followed by the name, and a text matches
    // when it equals a TextView's text exactly. The nearest clickable ancestor, the view itself
    // included, is then returned, so a text inside a clickable row clicks that row; if nothing up
    // the chain is clickable, the matched view itself is returned.
    if (v.getId() > 0 && LaunchApp.safeName(v).equals(" #" + idName) || v instanceof TextView && idName.contentEquals(((TextView) v).getText())) {
      for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) if (p.isClickable()) return p;
      return v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View f = find(((ViewGroup) v).getChildAt(i), idName);
      if (f != null) return f;
    }
    return null;
  }

  /**
   * Prints visible views depth first, indenting two more spaces per level, with the id name when
   * the view has an id and the text of text views.
   */
  static void print(View v, String indent) {
    if (v == null || v.getVisibility() != View.VISIBLE) return;
    System.out.println("[run] " + indent + v.getClass().getSimpleName() + (v.getId() > 0 ? LaunchApp.safeName(v) : "")
        + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }

  /** Lets time run to the next alarm the app set, fires it and prints the notifications. */
  static void alarm(LaunchApp run) throws Exception {
    AlarmManager alarms = app().getSystemService(AlarmManager.class);
    // Only the earliest scheduled alarm is fired per command.
    ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
    if (next == null) { System.out.println("[run] no alarm set"); return; }
    // RTC alarms count from wall-clock time and the others from elapsed realtime, so the wait is
    // measured against the matching clock; an alarm that is already due waits zero.
    boolean wall = next.type == AlarmManager.RTC || next.type == AlarmManager.RTC_WAKEUP;
    Duration wait = Duration.ofMillis(Math.max(0, next.triggerAtTime - (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())));
    System.out.println("[run] time runs " + wait + " to the alarm for " + shadowOf(next.operation).getSavedIntent());
    // The shadow clock is moved forward before firing, so the app runs at the time the alarm was
    // due.
    ShadowSystemClock.advanceBy(wait);
    shadowOf(alarms).fireAlarm(next);
    run.settle();
    notification(run, null);
  }

  /** Prints the notifications posted, or opens the one with that number, title or text as the shade does. */
  static void notification(LaunchApp run, String which) throws Exception {
    NotificationManager manager = app().getSystemService(NotificationManager.class);
    // The printed numbers are 1-based positions in this array, so they stay valid only until the
    // posted notifications change.
    StatusBarNotification[] posted = manager.getActiveNotifications();
    for (int i = 0; i < posted.length; i++) {
      Notification n = posted[i].getNotification();
      // String.valueOf turns a missing title or text into the string "null" instead of failing.
      String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
      String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (which == null) {
        System.out.println("[run] notification " + (i + 1) + ": \"" + title + "\" \"" + text + "\" (channel " + n.getChannelId() + ")");
      } else if (which.equals(String.valueOf(i + 1)) || which.equals(title) || which.equals(text)) {
        System.out.println("[run] open notification \"" + title + "\"");
        // Auto-cancel notifications are removed before their content intent is sent, as a tap in
        // the shade does.
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted[i].getTag(), posted[i].getId());
        n.contentIntent.send();
        run.settle();
        return;
      }
    }
    // Reports a miss when the requested notification was not found, or "no notifications" when
    // listing an empty shade.
    if (which != null || posted.length == 0) System.out.println("[run] no notification" + (which != null ? " " + which : "s"));
  }

  /** A push arrives through the Airship stand-in: push "<text>" [deep link URI or path]. */
  static void push(LaunchApp run, String arg) throws Exception {
    // Accepts either a quoted text or a single unquoted word, each followed by an optional link. A
    // null argument becomes empty, matches neither form, and prints the usage.
    Matcher m = Pattern.compile("\"([^\"]*)\"\\s*(\\S*)|(\\S+)\\s*(\\S*)").matcher(arg != null ? arg : "");
    if (!m.matches()) { System.out.println("[run] push \"<text>\" [deep link]"); return; }
    // Groups 1 and 2 are filled for the quoted form and groups 3 and 4 for the unquoted one; the
    // link group is empty rather than null when no link was given.
    String text = m.group(1) != null ? m.group(1) : m.group(3);
    String link = m.group(1) != null ? m.group(2) : m.group(4);
    // A given link goes through link, so a path such as /x gets the app's deep link prefix before
    // delivery.
    UAirship.shared().getPushManager().deliverPush(app(), text, link.isEmpty() ? null : link(link).toString());
    run.settle();
    notification(run, null);
  }
}
