/*
 * Modal progress dialog: newInstance stores the message and makes the dialog non-cancelable,
 * onCreateView builds a row of a spinner and the message, and show and cancel post their work to a
 * main-thread Handler. Because a single Handler on the main looper runs its posts in order, a
 * cancel called after show always runs after it, even when called from another thread.
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.R;

/**
 * Blocking progress dialog with a message. Both {@link #show(Context)} and {@link #cancel()} may be
 * called from any thread; they run on the main thread in the order called.
 */
public class LoadingDialogFragment extends BaseDialogFragment {

    private static final String ARGS_MESSAGE = "args_message";

    /**
     * Created together with the fragment, so show and cancel can post before the fragment is
     * attached.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static LoadingDialogFragment newInstance(@Nullable String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        fragment.setArguments(args);
        // Back presses and touches outside the dialog do not dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Shows the dialog in the activity of the context; does nothing for other contexts.
     */
    public void show(@NonNull Context context) {
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            mMainHandler.post(() -> {
                // Checked when the post runs on the main thread, not at call time: showing after
                // the state is saved would make the fragment transaction throw, and a finishing
                // activity has no use for the dialog.
                if (!activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved()) {
                    show(activity);
                }
            });
        }
    }

    /**
     * Dismisses the dialog.
     */
    public void cancel() {
        mMainHandler.post(() -> {
            // getFragmentManager() is null while the fragment is not attached, for example when
            // show skipped a finishing activity; in that case there is nothing to dismiss.
            if (getFragmentManager() != null) {
                // Dismisses with state loss allowed, so a cancel that arrives after
                // onSaveInstanceState does not throw.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
        LinearLayout layout = new LinearLayout(context);
        layout.setId(R.id.dialog_loading);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));

        TextView message = new TextView(context);
        // requireArguments throws if the fragment was not made by newInstance; a null message
        // shows an empty text.
        message.setText(requireArguments().getString(ARGS_MESSAGE));
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        return mDialogLayout = layout;
    }
}
