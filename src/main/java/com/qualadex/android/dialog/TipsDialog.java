/*
 * Plain fragment rather than a dialog window that builds a centred column of an icon and a message
 * from the resource ids newInstance stores in its arguments.
 */
package com.qualadex.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.qualadex.android.R;

/**
 * A tip (icon and message) shown inline over a card; the host adds it to a container and removes
 * it again.
 */
public class TipsDialog extends Fragment {

    private static final String ARGS_ICON = "args_icon";
    private static final String ARGS_MESSAGE = "args_message";

    public static TipsDialog newInstance(@DrawableRes int icon, @StringRes int message) {
        TipsDialog tipsDialog = new TipsDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS_ICON, icon);
        args.putInt(ARGS_MESSAGE, message);
        tipsDialog.setArguments(args);
        return tipsDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Throws when the fragment was created without newInstance, because the arguments are
        // required.
        Bundle args = requireArguments();
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_large);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Centres the icon and the message within the padded column.
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        icon.setImageResource(args.getInt(ARGS_ICON));
        layout.addView(icon);

        TextView message = new TextView(context);
        // setText(int) resolves a string resource, so ARGS_MESSAGE must hold a string resource id
        // rather than text.
        message.setText(args.getInt(ARGS_MESSAGE));
        // Centres the message's lines within its own width, so a multi-line tip stays centred
        // under the icon.
        message.setGravity(Gravity.CENTER);
        layout.addView(message);
        return layout;
    }
}
