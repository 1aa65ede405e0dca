/*
 * Builds a configurable alert-style dialog fragment from one inflated layout whose optional parts
 * (header, icon, graphic, title, subtitle, item list, three buttons and a close icon) are shown
 * only when their option is set. Builder collects the options, stores plain values in the
 * fragment's argument Bundle, and assigns listeners and the context directly on the instance.
 * onCreate reads the Bundle back into fields. onCreateDialog may then overwrite some of those
 * fields from a JSON product var before building the views. Button and close-icon taps go through
 * onClick, which calls the matching listener and then dismisses unless auto-dismiss was disabled.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.ui.ContentSmartView;

/**
 * General purpose dialog.
 */
public class CustomDialogFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface
{
    /**
     * Bundle keys used by Builder.create to store each option and by onCreate to read it back, so
     * every key written there must also be read there.
     */
    private static final String ARGS_CANCELABLE                               = "args_cancelable";
    private static final String ARGS_CLOSE_ICON                               = "args_close_icon";
    private static final String ARGS_DISABLE_AUTO_DISMISS                     = "args_disable_auto_dismiss";
    private static final String ARGS_GRAPHIC_LAYOUT                           = "args_graphic_layout";
    private static final String ARGS_HEADER_TITLE                             = "args_header_title";
    private static final String ARGS_ICON                                     = "args_icon";
    private static final String ARGS_ICON_HEIGHT_DIMEN                        = "args_icon_height_dimen";
    private static final String ARGS_ICON_URL                                 = "args_icon_url";
    private static final String ARGS_ITEMS                                    = "args_items";
    private static final String ARGS_NEGATIVE_BUTTON_TEXT                     = "args_negative_button_text";
    private static final String ARGS_NEUTRAL_BUTTON_TEXT                      = "args_neutral_button_text";
    private static final String ARGS_POSITIVE_BUTTON_ALL_CAPS                 = "args_positive_button_all_caps";
    private static final String ARGS_POSITIVE_BUTTON_BACKGROUND_COLOR_ID      = "args_positive_button_background_color_id";
    private static final String ARGS_POSITIVE_BUTTON_TEXT                     = "args_positive_button_text";
    private static final String ARGS_PRODUCT_VAR_TYPE_ID                      = "args_product_var_type_id";
    private static final String ARGS_SUB_TITLE                                = "args_sub_title";
    private static final String ARGS_SUB_TITLE_LINE_HEIGHT_MULTIPLIER         = "args_sub_title_line_height_multiplier";
    private static final String ARGS_TITLE                                    = "args_title";
    private static final String ARGS_TITlE_SIZE_DIMEN                        = "args_title_size_dimen";

    /**
     * Copies of the Builder options, filled from the arguments in onCreate; int fields that hold
     * resource ids treat 0 as unset, because a missing key reads back as 0.
     */
    private boolean                    mCancelable;
    private boolean                    mCloseIcon;
    private boolean                    mDisableAutoDismiss;
    private int                        mGraphicLayout;
    private CharSequence               mHeaderTitle;
    private int                        mIcon;
    private int                        mIconHeightDimen;
    /**
     * A non-empty URL takes priority over mIcon, and onCreateDialog may replace it with an
     * attachment URL from the product var.
     */
    private String                     mIconUrl;
    private CharSequence[]             mItems;
    private CharSequence               mNegativeButtonText;
    private CharSequence               mNeutralButtonText;
    private CharSequence               mPositiveButtonText;
    private boolean                    mPositiveButtonAllCaps;
    private int                        mPositiveButtonBackgroundColorId;
    private CharSequence               mSubTitle;
    /**
     * 0 means keep the subtitle view's default line height, since that is what an unset float
     * argument reads back as.
     */
    private float                      mSubTitleLineHeightMultiplier;
    private CharSequence               mTitle;
    /**
     * String resource id whose text names a product var to load; when positive, the product var's
     * non-null values override title, subtitle, positive and neutral button text, and the icon
     * URL.
     */
    private int                        mProductVarTypeId;
    private int                        mTitleSizeDimen;

    /**
     * Listeners are assigned only through the static setters during Builder.create and are not
     * stored in the arguments, so a fragment restored by the system would have them null.
     */
    private DialogInterface.OnClickListener mNegativeButtonListener;
    private DialogInterface.OnClickListener mNeutralButtonListener;
    private DialogInterface.OnClickListener mPositiveButtonListener;

    /**
     * Called at the end of onCreateDialog, after the views are filled in and before the Dialog is
     * returned.
     */
    private OnDialogCreatedListener mOnDialogCreatedListener;

    /**
     * Satisfies DialogInterface by only logging; closing happens through dismissAllowingStateLoss
     * in the click handlers.
     */
    @Override
    public void cancel()
    {
        Debug.v();
    }

    /**
     * Returns the text after any product var override in onCreateDialog, so the value can differ
     * before and after the dialog is created.
     */
    @Nullable
    public String getNegativeButtonText() {
        return mNegativeButtonText != null ? mNegativeButtonText.toString() : null;
    }

    @Nullable
    public String getPositiveButtonText() {
        return mPositiveButtonText != null ? mPositiveButtonText.toString() : null;
    }

    @Nullable
    public String getTitle() {
        return mTitle != null ? mTitle.toString() : null;
    }

    /**
     * Shared handler for the three buttons and the close icon; each listener receives this
     * fragment as the DialogInterface and 0 as the which value.
     */
    @Override
    public void onClick(View v) {
        Debug.v();

        final int viewId = v.getId();
        if (viewId == R.id.button_positive) {
            if (mPositiveButtonListener != null) {
                mPositiveButtonListener.onClick(this, 0);
            }
        } else if (viewId == R.id.button_negative) {
            if (mNegativeButtonListener != null) {
                mNegativeButtonListener.onClick(this, 0);
            }
        } else if (viewId == R.id.button_neutral || viewId == R.id.close_icon) {
            if (mNeutralButtonListener != null) {
                mNeutralButtonListener.onClick(this, 0);
            }
        }

        // Runs after the listener, so dismissal follows every routed tap, even when no listener is
        // set, unless auto-dismiss is disabled.
        if (!mDisableAutoDismiss) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Restores every option from the arguments; without arguments all fields keep their Java
     * defaults, which makes the dialog non-cancelable and hides every optional part.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        final Bundle args = getArguments();
        if (args != null) {
            mHeaderTitle = args.getCharSequence(ARGS_HEADER_TITLE);
            mIcon = args.getInt(ARGS_ICON);
            mIconHeightDimen = args.getInt(ARGS_ICON_HEIGHT_DIMEN);
            mIconUrl = args.getString(ARGS_ICON_URL);
            mGraphicLayout = args.getInt(ARGS_GRAPHIC_LAYOUT);
            mTitle = args.getCharSequence(ARGS_TITLE);
            mTitleSizeDimen = args.getInt(ARGS_TITlE_SIZE_DIMEN);
            mSubTitle = args.getCharSequence(ARGS_SUB_TITLE);
            mSubTitleLineHeightMultiplier = args.getFloat(ARGS_SUB_TITLE_LINE_HEIGHT_MULTIPLIER);
            mPositiveButtonText = args.getCharSequence(ARGS_POSITIVE_BUTTON_TEXT);
            mNegativeButtonText = args.getCharSequence(ARGS_NEGATIVE_BUTTON_TEXT);
            mNeutralButtonText = args.getCharSequence(ARGS_NEUTRAL_BUTTON_TEXT);
            mCancelable = args.getBoolean(ARGS_CANCELABLE);
            mPositiveButtonBackgroundColorId = args.getInt(ARGS_POSITIVE_BUTTON_BACKGROUND_COLOR_ID);
            mPositiveButtonAllCaps = args.getBoolean(ARGS_POSITIVE_BUTTON_ALL_CAPS);
            mDisableAutoDismiss = args.getBoolean(ARGS_DISABLE_AUTO_DISMISS);
            mProductVarTypeId = args.getInt(ARGS_PRODUCT_VAR_TYPE_ID);
            // Stays null when no items were set, which is what keeps the item list hidden in
            // onCreateDialog.
            mItems = args.getCharSequenceArray(ARGS_ITEMS);
            mCloseIcon = args.getBoolean(ARGS_CLOSE_ICON);
        }
    }

    /**
     * Inflates the custom layout and reveals each section only when its option is set; the layout
     * is expected to hide those sections by default. Product var values are applied first, so they
     * win over Builder values for the fields they cover.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Debug.v();

        final LayoutInflater inflater = LayoutInflater.from(mContext);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dialog_custom_view, null);

        builder.setView(view);

        // The resource id's text is the key used to load the product var JSON.
        if (mProductVarTypeId > 0) {
            final String json = AssetHelper.loadProductVar(mContext, getString(mProductVarTypeId), null);
            DialogProductVar productVar = null;
            // A parse failure is logged and leaves productVar null, so the dialog falls back to
            // the Builder values.
            try {
                productVar = new Gson().fromJson(json, DialogProductVar.class);
            } catch (JsonParseException e) {
                Debug.v("unparseable product var: %s", e);
            }
            if (productVar != null) {
                // The attachment found by the product var's id supplies the icon URL, replacing
                // any URL or resource icon set through Builder.
                final AttachmentAsset attachment = AssetHelper.loadAttachment(mContext, productVar.attachment_id);
                if (attachment != null) {
                    mIconUrl = attachment.getLargeContentUrl();
                }

                if (productVar.title != null) {
                    mTitle = productVar.title;
                }

                if (productVar.body_text != null) {
                    mSubTitle = productVar.body_text;
                }

                if (productVar.primary_button_text != null) {
                    mPositiveButtonText = productVar.primary_button_text;
                }

                // The product var's secondary text goes to the neutral button, not the negative
                // one.
                if (productVar.secondary_button_text != null) {
                    mNeutralButtonText = productVar.secondary_button_text;
                }
            }
        }

        if (mHeaderTitle != null) {
            view.findViewById(R.id.view_header).setVisibility(View.VISIBLE);

            final ContentSmartView headerTitle = view.findViewById(R.id.title_header);
            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.setContent(null, mHeaderTitle.toString());
        }

        // The icon is shown when either source is present; when both are, the URL branch runs and
        // the mIcon resource is ignored.
        if (!TextUtils.isEmpty(mIconUrl) || mIcon != 0) {
            final ImageView icon = view.findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(mIconUrl)) {
                // The whole content stays invisible until Glide reports success or failure, so the
                // dialog does not appear first without its image and then change.
                view.setVisibility(View.INVISIBLE);

                Glide.with(mContext).load(mIconUrl).listener(new RequestListener<Drawable>() {
                    private void showDialogView()
                    {
                        // The check is always true because view is a final reference assigned by
                        // the inflate cast.
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource)
                    {
                        // Shows the content even when loading fails, so a bad URL does not leave
                        // the dialog blank.
                        showDialogView();
                        // Returning false lets Glide go on with its normal handling of the result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource)
                    {
                        showDialogView();
                        // Returning false lets Glide put the loaded drawable into the ImageView.
                        return false;
                    }
                }).into(icon);
            } else {
                icon.setImageDrawable(ContextCompat.getDrawable(mContext, mIcon));
                // The height override applies only to resource icons; URL icons keep the layout's
                // height.
                if (mIconHeightDimen != 0) {
                    icon.getLayoutParams().height = getResources().getDimensionPixelSize(mIconHeightDimen);
                }
            }
        }

        if (mGraphicLayout != 0) {
            final FrameLayout graphicLayout = view.findViewById(R.id.graphic_layout);
            graphicLayout.setVisibility(View.VISIBLE);
            // Inflated with no parent, so the graphic's root loses its own layout_ attributes and
            // takes FrameLayout defaults.
            graphicLayout.addView(inflater.inflate(mGraphicLayout, null));
        }

        if (mTitle != null) {
            final ContentSmartView title = view.findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
            // Titles are always bold, using the weight value from resources.
            title.setTextFontWeight(getResources().getInteger(R.integer.font_weight_bold), true);
            // The dimension resource is converted to pixels before being passed to setTextSize.
            if (mTitleSizeDimen != 0) {
                title.setTextSize(getResources().getDimensionPixelSize(mTitleSizeDimen));
            }
            title.setContent(null, mTitle.toString());
        }

        if (mSubTitle != null) {
            final ContentSmartView subtitle = view.findViewById(R.id.subtitle);
            subtitle.setVisibility(View.VISIBLE);
            // Applied only when set; 0 keeps the default line height.
            if (mSubTitleLineHeightMultiplier != 0.0f) {
                subtitle.setLineHeightMultiplier(mSubTitleLineHeightMultiplier);
            }
            subtitle.setContent(null, mSubTitle.toString());
        }

        if (mItems != null) {
            final ViewGroup items = view.findViewById(R.id.items);
            items.setVisibility(View.VISIBLE);

            // Each row's index is copied into a final local so the lambda reports the position
            // that was tapped; for example, with items {"Yes", "No"}, tapping "No" calls
            // onClick(this, 1).
            for (int i = 0; i < mItems.length; i++) {
                final int index = i;

                final View item = inflater.inflate(R.layout.dialog_custom_item, items, false);
                final TextView name = item.findViewById(R.id.item_name);
                name.setText(mItems[index]);
                name.setOnClickListener(v -> {
                    Debug.v();

                    // Item taps dismiss only when a listener exists and ignore
                    // mDisableAutoDismiss; with no listener, a tap does nothing beyond logging.
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(this, index);
                        dismissAllowingStateLoss();
                    }
                });

                items.addView(item);
            }

            // Removing the holder padding lets the item rows reach the edges of the dialog.
            view.findViewById(R.id.holder).setPadding(0, 0, 0, 0);

        }

        // Only a null text hides a button; an empty string still shows an empty button.
        if (mPositiveButtonText != null) {
            final Button positiveButton = view.findViewById(R.id.button_positive);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(mPositiveButtonText);
            // Routed through onClick so the button calls its listener and then auto-dismisses.
            positiveButton.setOnClickListener(this);
            // False unless the four-argument setPositiveButton set it, since Builder leaves it
            // false by default.
            positiveButton.setAllCaps(mPositiveButtonAllCaps);

            if (mPositiveButtonBackgroundColorId != 0) {
                // The color resource is resolved to one color and used as a tint for every button
                // state.
                positiveButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, mPositiveButtonBackgroundColorId)));
            }
        }

        if (mNegativeButtonText != null) {
            final Button negativeButton = view.findViewById(R.id.button_negative);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(mNegativeButtonText);
            negativeButton.setOnClickListener(this);
        }

        if (mNeutralButtonText != null) {
            final Button neutralButton = view.findViewById(R.id.button_neutral);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(mNeutralButtonText);
            neutralButton.setOnClickListener(this);
        }

        // The close icon appears only when requested, and a tap on it triggers the neutral
        // listener.
        if (mCloseIcon) {
            View closeIconView = view.findViewById(R.id.close_icon);
            closeIconView.setVisibility(View.VISIBLE);
            closeIconView.setOnClickListener(this);
        }

        Dialog dialog = builder.create();
        // Cancelable also controls whether a touch outside closes the dialog, so both follow the
        // same flag.
        dialog.setCancelable(mCancelable);
        dialog.setCanceledOnTouchOutside(mCancelable);

        // Transparent window background so only the custom layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The same flag is set on the fragment so the fragment's setting agrees with the one
        // applied to the dialog.
        setCancelable(mCancelable);

        // Runs after all views are configured, so the listener can adjust them before the dialog
        // is shown.
        if (mOnDialogCreatedListener != null) {
            mOnDialogCreatedListener.onDialogCreated(this);
        }

        return dialog;
    }

    /**
     * Adds the fragment with commitAllowingStateLoss, which lets the call run after the activity
     * has saved its state. mContext must be a FragmentActivity or the cast throws, and every
     * instance uses the same tag, the simple class name.
     */
    public void show()
    {
        Debug.v();

        final FragmentActivity activity = (FragmentActivity)mContext;
        // Nothing is shown when the context is null or the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(this, CustomDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
        }
    }

    public static class DialogProductVar {
        @Expose
        public String  body_text;
        @Expose
        public String  primary_button_text;
        @Expose
        public String  secondary_button_text;
        @Expose
        public String  title;
        @Expose
        public int     attachment_id;

        /**
         * Gson can still create instances through this private no-argument constructor by
         * reflection.
         */
        private DialogProductVar() {}
    }

    /**
     * Fluent builder that gathers options and listeners and produces a configured fragment through
     * create; every setter returns this so calls can be chained.
     */
    public static class Builder
    {
        /**
         * Builder dialogs are cancelable unless setCancelable(false) is called.
         */
        private boolean                    mCancelable = true;
        private boolean                    mCloseIcon;
        private boolean                    mDisableAutoDismiss;
        private int                        mGraphicLayout;
        private CharSequence               mHeaderTitle;
        private int                        mIcon;
        private int                        mIconHeightDimen;
        private String                     mIconUrl;
        private CharSequence[]             mItems;
        private CharSequence               mNegativeButtonText;
        private CharSequence               mNeutralButtonText;
        private CharSequence               mPositiveButtonText;
        private boolean                    mPositiveButtonAllCaps;
        private int                        mPositiveButtonBackgroundColorId;
        private CharSequence               mSubTitle;
        private float                      mSubTitleLineHeightMultiplier;
        private CharSequence               mTitle;
        private int                        mProductVarTypeId;
        private int                        mTitleSizeDimen;

        /**
         * Used to resolve string resources right away in the setters, then handed to the fragment,
         * where onCreateDialog and show rely on it.
         */
        private final Context                                  mContext;
        private       BaseDialogFragment.OnDismissListener     mOnDismissListener;
        private       DialogInterface.OnClickListener          mNegativeButtonListener;
        private       DialogInterface.OnClickListener          mNeutralButtonListener;
        private       DialogInterface.OnClickListener          mOnClickListener;
        private       DialogInterface.OnClickListener          mPositiveButtonListener;
        private       OnDialogCreatedListener                  mOnDialogCreatedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Plain values go into the argument Bundle so that onCreate can read them back. Listeners
         * and the context are set directly on the new instance.
         */
        public CustomDialogFragment create()
        {
            final CustomDialogFragment dialogFragment = new CustomDialogFragment();

            final Bundle args = new Bundle();
            args.putCharSequence(ARGS_HEADER_TITLE, mHeaderTitle);
            args.putInt(ARGS_ICON, mIcon);
            args.putInt(ARGS_ICON_HEIGHT_DIMEN, mIconHeightDimen);
            args.putString(ARGS_ICON_URL, mIconUrl);
            args.putInt(ARGS_GRAPHIC_LAYOUT, mGraphicLayout);
            args.putCharSequence(ARGS_TITLE, mTitle);
            args.putInt(ARGS_TITlE_SIZE_DIMEN, mTitleSizeDimen);
            args.putCharSequence(ARGS_SUB_TITLE, mSubTitle);
            args.putFloat(ARGS_SUB_TITLE_LINE_HEIGHT_MULTIPLIER, mSubTitleLineHeightMultiplier);
            args.putCharSequence(ARGS_POSITIVE_BUTTON_TEXT, mPositiveButtonText);
            args.putCharSequence(ARGS_NEGATIVE_BUTTON_TEXT, mNegativeButtonText);
            args.putCharSequence(ARGS_NEUTRAL_BUTTON_TEXT, mNeutralButtonText);
            args.putBoolean(ARGS_CANCELABLE, mCancelable);
            args.putInt(ARGS_POSITIVE_BUTTON_BACKGROUND_COLOR_ID, mPositiveButtonBackgroundColorId);
            args.putBoolean(ARGS_POSITIVE_BUTTON_ALL_CAPS, mPositiveButtonAllCaps);
            args.putBoolean(ARGS_DISABLE_AUTO_DISMISS, mDisableAutoDismiss);
            args.putInt(ARGS_PRODUCT_VAR_TYPE_ID, mProductVarTypeId);
            args.putCharSequenceArray(ARGS_ITEMS, mItems);
            args.putBoolean(ARGS_CLOSE_ICON, mCloseIcon);
            dialogFragment.setArguments(args);

            dialogFragment.setOnDismissListener(mOnDismissListener);
            dialogFragment.setOnClickListener(mOnClickListener);
            CustomDialogFragment.setPositiveButtonListener(dialogFragment, mPositiveButtonListener);
            CustomDialogFragment.setNegativeButtonListener(dialogFragment, mNegativeButtonListener);
            CustomDialogFragment.setNeutralButtonListener(dialogFragment, mNeutralButtonListener);
            CustomDialogFragment.setOnDialogCreatedListener(dialogFragment, mOnDialogCreatedListener);

            // Assigned after the arguments are set; onCreateDialog and show require it to be
            // non-null.
            dialogFragment.mContext = mContext;

            return dialogFragment;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCloseIcon(boolean closeIcon) {
            mCloseIcon = closeIcon;
            return this;
        }

        public Builder setDisableAutoDismiss(boolean disableAutoDismiss) {
            mDisableAutoDismiss = disableAutoDismiss;
            return this;
        }

        public Builder setGraphicLayout(@LayoutRes int graphicLayout) {
            mGraphicLayout = graphicLayout;
            return this;
        }

        /**
         * The resource is resolved to text at build time, so later changes to the configuration do
         * not change it.
         */
        public Builder setHeaderTitle(@StringRes int headerTitle) {
            return setHeaderTitle(mContext.getText(headerTitle));
        }

        public Builder setHeaderTitle(CharSequence headerTitle) {
            mHeaderTitle = headerTitle;
            return this;
        }

        public Builder setIcon(@DrawableRes int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setIconHeight(@DimenRes int iconHeightDimen) {
            mIconHeightDimen = iconHeightDimen;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        /**
         * The listener receives the tapped row's index as its which value, and it must be set for
         * item taps to dismiss the dialog.
         */
        public Builder setItems(@NonNull CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
            mItems = items;
            mOnClickListener = onClickListener;
            return this;
        }

        /**
         * A null text hides the button, whatever listener is given.
         */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onNegativeButtonListener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = onNegativeButtonListener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int text, DialogInterface.OnClickListener onNegativeButtonListener) {
            return setNegativeButton(mContext.getText(text), onNegativeButtonListener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener onNeutralButtonListener) {
            mNeutralButtonText = text;
            mNeutralButtonListener = onNeutralButtonListener;
            return this;
        }

        public Builder setNeutralButton(@StringRes int text, DialogInterface.OnClickListener onNeutralButtonListener) {
            return setNeutralButton(mContext.getText(text), onNeutralButtonListener);
        }

        public Builder setOnDialogCreatedListener(OnDialogCreatedListener onDialogCreatedListener) {
            mOnDialogCreatedListener = onDialogCreatedListener;
            return this;
        }

        public Builder setOnDismissListener(BaseDialogFragment.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener onPositiveButtonListener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = onPositiveButtonListener;
            return this;
        }

        /**
         * The only overload that sets all caps and a background tint; the other overloads leave
         * all caps off and the color id at 0, which means no tint.
         */
        public Builder setPositiveButton(CharSequence text, boolean allCaps, @ColorRes int backgroundColorId, DialogInterface.OnClickListener onPositiveButtonListener) {
            mPositiveButtonText = text;
            mPositiveButtonBackgroundColorId = backgroundColorId;
            mPositiveButtonAllCaps = allCaps;
            mPositiveButtonListener = onPositiveButtonListener;
            return this;
        }

        public Builder setPositiveButton(@StringRes int text, DialogInterface.OnClickListener onPositiveButtonListener) {
            return setPositiveButton(mContext.getText(text), onPositiveButtonListener);
        }

        /**
         * Takes the id of a string resource whose text is the product var key; it is not the
         * product var itself.
         */
        public Builder setProductVarTypeId(@StringRes int productVarTypeId) {
            mProductVarTypeId = productVarTypeId;
            return this;
        }

        public Builder setSubTitle(@StringRes int subTitle) {
            return setSubTitle(mContext.getText(subTitle));
        }

        public Builder setSubTitle(CharSequence subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        /**
         * 0 keeps the default line height; any other value is passed to the subtitle view as is.
         */
        public Builder setSubTitleLineHeightMultiplier(float subTitleLineHeightMultiplier) {
            mSubTitleLineHeightMultiplier = subTitleLineHeightMultiplier;
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            return setTitle(mContext.getText(title));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * Takes a dimension resource id, which onCreateDialog converts to pixels; 0 keeps the
         * layout's size.
         */
        public Builder setTitleSize(@DimenRes int titleSizeDimen) {
            mTitleSizeDimen = titleSizeDimen;
            return this;
        }
    }

    /**
     * Callback run from onCreateDialog once the views are filled in, giving access to the fragment
     * before its dialog is shown.
     */
    public interface OnDialogCreatedListener
    {
        void onDialogCreated(CustomDialogFragment customDialogFragment);
    }

    /**
     * Writes the private listener field of the given fragment; Builder.create calls the four
     * static setters in this file to attach its listeners.
     */
    public static void setNegativeButtonListener(CustomDialogFragment fragment, DialogInterface.OnClickListener negativeButtonListener) {
        fragment.mNegativeButtonListener = negativeButtonListener;
    }

    public static void setNeutralButtonListener(CustomDialogFragment fragment, DialogInterface.OnClickListener neutralButtonListener) {
        fragment.mNeutralButtonListener = neutralButtonListener;
    }

    public static void setOnDialogCreatedListener(CustomDialogFragment fragment, OnDialogCreatedListener onDialogCreatedListener) {
        fragment.mOnDialogCreatedListener = onDialogCreatedListener;
    }

    public static void setPositiveButtonListener(CustomDialogFragment fragment, DialogInterface.OnClickListener positiveButtonListener) {
        fragment.mPositiveButtonListener = positiveButtonListener;
    }
}
