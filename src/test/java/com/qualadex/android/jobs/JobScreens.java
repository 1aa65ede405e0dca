package com.qualadex.android.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.NavigationItemAsset;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts a job's screen the way the app does, and finds its views by their text. */
public final class JobScreens {

    private JobScreens() { }

    /** The activity that FragmentFactory starts for the navigation item, created and resumed. */
    public static <T extends Activity> ActivityController<T> open(NavigationItemAsset navigationItem) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.setFragment(from, navigationItem);
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** An activity the app asked for (by its intent), created and resumed, with its loaders run. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /** Lets the main looper and the app's background loaders run for a while. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text starts with that text, else null. */
    static TextView findText(View view, String start) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), start);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearest clickable view that holds the view (where a finger on it lands). */
    static View holder(View view) {
        View holder = view;
        while (!holder.isClickable() && holder.getParent() instanceof View) {
            holder = (View) holder.getParent();
        }
        return holder;
    }
}
