/*
 * Dialog that lists the given choices in a RecyclerView: newInstance packs the choices and the
 * current index into the arguments, onCreate drops the title bar, and onCreateView gives those
 * arguments to FilterDialogAdapter along with a click listener that dismisses with the clicked
 * row's tag as the result.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.adapter.FilterDialogAdapter;

import java.util.ArrayList;

/**
 * Lets the user pick one of several choices (e.g. a sort order); the chosen String is the dismiss
 * result, null when dismissed without a choice.
 */
public class FilterDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys, read by {@link FilterDialogAdapter}.
     */
    private static final String ARGS_CHOICES = "args_choices";
    private static final String ARGS_CURRENT_SELECTION_INDEX = "args_current_selection_index";

    public static FilterDialogFragment newInstance(@NonNull ArrayList<String> choices, int currentSelectionIndex) {
        FilterDialogFragment fragment = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARGS_CHOICES, choices);
        args.putInt(ARGS_CURRENT_SELECTION_INDEX, currentSelectionIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 removes the title bar and keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The result is the clicked view's tag, so each row the adapter builds must carry its
        // choice as its tag; an untagged row dismisses with null.
        recyclerView.setAdapter(new FilterDialogAdapter(inflater.getContext(), getArguments(), v -> dismissWithResult(v.getTag())));
        return mDialogLayout = recyclerView;
    }
}
