/*
 * Lets the user create, edit or delete one note tied to a notable asset, with an optional context
 * asset. Whether a NoteState was passed in decides the mode: with none the dialog creates a note
 * and hides delete, and with one it shows the note's text and offers delete. Submit creates or
 * updates the state and saves it through AssetHelper. Delete asks for confirmation, saves the
 * state marked as deleted, and clears the field. All three paths end in close(), which hands the
 * current mNoteState to the listener and dismisses the dialog. Analytics events record the screen
 * being viewed or dismissed and each note created, edited or deleted.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.Syncable;

import java.util.HashMap;

public class NoteDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public interface OnUpdateListener {
        /**
         * @param state The saved note, or null when there is none: deleted, or closed unsaved.
         */
        void onUpdate(@Nullable NoteState state);
    }

    private static final String KEY_NOTABLE_ASSET = "key_notable_asset";
    private static final String KEY_CONTEXT_ASSET = "key_context_asset";
    private static final String KEY_NOTE_STATE = "key_note_state";

    /**
     * Null until a note exists, or again after a delete. save and delete change it, and close
     * reports whatever it holds at that moment.
     */
    private NoteState mNoteState;
    private TextView mTitleText;
    private ImageView mCloseButton;
    private Button mSubmitButton;
    private EditText mInputText;
    private ImageView mDeleteButton;
    /**
     * Only used when a new note is created, as the second argument to createNoteState.
     */
    private Syncable mContextAsset;
    /**
     * Its id and type go into the analytics properties for both save and delete.
     */
    private Syncable mNotableAsset;
    /**
     * Optional, and when it is null close still dismisses without reporting.
     */
    private OnUpdateListener mOnUpdateListener;

    private void close() {
        Debug.v();
        if (mOnUpdateListener != null) {
            // The listener gets the saved state after a submit, null after a delete, and the state
            // as it was passed in (possibly null) when the dialog is closed without saving.
            mOnUpdateListener.onUpdate(mNoteState);
        }

        // dismissAllowingStateLoss lets close run from callbacks that may arrive after state has
        // been saved.
        dismissAllowingStateLoss();
    }

    private void delete() {
        Debug.v();

        // Delete is wired to the negative button. Cancel has no listener, so it only closes the
        // confirmation and leaves the note dialog open.
        new CustomDialogFragment.Builder(mContext)
                .setIcon(R.drawable.ic_alert)
                .setIconHeight(R.dimen.dialog_ic_alert_height)
                .setSubTitle(R.string.delete_note_confirmation)
                .setNegativeButton(R.string.delete,
                        (dialog, which) -> {
                            Debug.v();
                            // A delete is stored as an update: the timestamp is set, the deleted
                            // flag is raised, and the state is saved rather than dropped.
                            final long deletedAt = System.currentTimeMillis();
                            mNoteState.setUpdatedAt(deletedAt);
                            mNoteState.setDeleted(true);
                            AssetHelper.saveState(mContext, mNoteState);
                            // Cleared only after saveState has used it, so close then reports null
                            // to the listener.
                            mNoteState = null;

                            final HashMap<String, String> properties = new HashMap<>();
                            properties.put(getString(R.string.property_asset_id), String.valueOf(mNotableAsset.getId()));
                            properties.put(getString(R.string.property_asset_type), mNotableAsset.getType());
                            Analytics.trackEvent(getString(R.string.event_deleted_note), properties);

                            // Closes the note dialog itself once the confirmation's delete has
                            // been handled.
                            close();
                        })
                .setNeutralButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * T ties both assets to the same Syncable type, and each must also implement Parcelable or the
     * casts below throw ClassCastException.
     */
    public static <T extends Syncable> NoteDialogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                                      @Nullable NoteState noteState,
                                                                      @Nullable T notableAsset,
                                                                      @Nullable T contextAsset) {
        Debug.v();
        NoteDialogFragment dialogFragment = new NoteDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item", navigationItemAsset);
        args.putParcelable(KEY_NOTE_STATE, noteState);
        args.putParcelable(KEY_NOTABLE_ASSET, (Parcelable) notableAsset);
        args.putParcelable(KEY_CONTEXT_ASSET, (Parcelable) contextAsset);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        // The keyboard is hidden before any action, including before delete's confirmation dialog
        // appears.
        Utils.hideKeyboard(mContext, mInputText);

        final int id = view.getId();

        if (id == R.id.button_submit) {
            save();
        } else if (id == R.id.button_delete) {
            delete();
        } else if (id == R.id.close) {
            // The dismiss event is only sent for the close button, not for save or delete.
            Analytics.trackEvent(getString(R.string.event_dismissed_notes_screen));
            close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Unpack arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A null state here puts onCreateView into create mode.
            mNoteState = bundle.getParcelable(KEY_NOTE_STATE);
            mNotableAsset = (Syncable) bundle.getParcelable(KEY_NOTABLE_ASSET);
            mContextAsset = (Syncable) bundle.getParcelable(KEY_CONTEXT_ASSET);
        }

        // Sent on every onCreate, so recreating the fragment records another view.
        Analytics.trackEvent(getString(R.string.event_viewed_notes_screen));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        mDialogLayout = inflater.inflate(R.layout.fragment_note, container, false);
        // Focus goes to the bottom bar rather than the text input when the layout first appears.
        mDialogLayout.findViewById(R.id.bottom_bar).requestFocus();

        mCloseButton = mDialogLayout.findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);

        mTitleText = mDialogLayout.findViewById(R.id.title);

        mSubmitButton = mDialogLayout.findViewById(R.id.button_submit);
        mSubmitButton.setOnClickListener(this);

        mDeleteButton = mDialogLayout.findViewById(R.id.button_delete);
        mDeleteButton.setOnClickListener(this);

        mInputText = mDialogLayout.findViewById(R.id.text_input);
        // Together with the setCursorVisible(false) below, this shows the cursor only while the
        // input has focus.
        mInputText.setOnFocusChangeListener((view, hasFocus) -> mInputText.setCursorVisible(hasFocus));
        mInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text enables submit. For example, a single space counts as
                // content, while clearing the field disables the button again.
                mSubmitButton.setEnabled(!TextUtils.isEmpty(editable.toString()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // With no state the title uses the create string and delete is hidden, because there is no
        // note yet to remove.
        if (mNoteState == null) {
            mTitleText.setText(mContext.getString(R.string.create_a_note_for_x, mNavigationItemAsset.getName()));
            mDeleteButton.setVisibility(View.GONE);
        } else {
            mTitleText.setText(mContext.getString(R.string.view_note_for_x, mNavigationItemAsset.getName()));
            mDeleteButton.setVisibility(View.VISIBLE);
            // This setText fires afterTextChanged and would enable submit, but the call further
            // down disables it again.
            mInputText.setText(mNoteState.getContent());
        }

        // Applied here and again from onResume, and skipped when the dialog or its window is null.
        setSoftInputModeResize();

        mInputText.setCursorVisible(false);
        // This runs after the prefill above, so even an existing note starts with submit disabled
        // until its text is edited.
        mSubmitButton.setEnabled(false);

        return mDialogLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Posted so the resize mode is applied again after the current pass on the view's message
        // queue.
        mDialogLayout.post(() -> setSoftInputModeResize());
    }

    private void save() {
        Debug.v();

        final String content = mInputText.getText().toString();
        final HashMap<String, String> properties = new HashMap<>();
        properties.put(getString(R.string.property_asset_id), String.valueOf(mNotableAsset.getId()));
        properties.put(getString(R.string.property_asset_type), mNotableAsset.getType());

        // No state means a new note is built from both assets and the text. Otherwise the existing
        // state is edited in place with a new timestamp and content.
        if (mNoteState == null) {
            // Create note state
            mNoteState = AssetHelper.createNoteState(mNotableAsset, mContextAsset, content);
            Analytics.trackEvent(getString(R.string.event_created_note), properties);
        } else {
            // Update note state
            final long updatedAt = System.currentTimeMillis();
            mNoteState.setUpdatedAt(updatedAt);
            mNoteState.setContent(content);
            Analytics.trackEvent(getString(R.string.event_edited_note), properties);
        }

        // Saved after either branch, and the field now holds the state that close passes to the
        // listener.
        AssetHelper.saveState(mContext, mNoteState);

        close();
    }

    private void setSoftInputModeResize() {
        Debug.v();

        final Dialog dialog = getDialog();

        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setOnUpdateListener(@NonNull OnUpdateListener listener) {
        Debug.v();
        mOnUpdateListener = listener;
    }
}
