/*
 * Supplies the rows of a single-choice filter list in a RecyclerView: one title row at adapter
 * position 0, then one row per choice string. The choices and the selected index are read only
 * from the Bundle given to the constructor, so with no Bundle the list stays empty. Every choice
 * row uses the one shared click listener and carries its choice string as the view tag, so the
 * listener can tell which choice was tapped. The row at the selected index is drawn fully opaque
 * with its icon selected, and the other rows are dimmed.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

import java.util.ArrayList;

public class FilterDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_TYPE_TITLE = 0;
    private static final int ITEM_TYPE_ITEM = 1;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final View.OnClickListener mOnClickListener;

    private ArrayList<String> mChoices;
    /**
     * Index into mChoices, not an adapter position. It stays 0 when no Bundle is given.
     */
    private int mCurrentSelectionIndex;

    public FilterDialogAdapter(@NonNull Context context, Bundle savedInstanceState, @NonNull View.OnClickListener onClickListener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mOnClickListener = onClickListener;

        if (savedInstanceState != null) {
            // These keys must match the ones the caller used when it filled the Bundle.
            mChoices = savedInstanceState.getStringArrayList("args_choices");
            mCurrentSelectionIndex = savedInstanceState.getInt("args_current_selection_index");
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the title. Null choices give zero rows, so not even the title is
        // shown.
        return mChoices != null ? mChoices.size() + 1 : 0;
    }

    /**
     * Binding goes through ViewHolderBinder, which TitleHolder and ItemHolder both implement.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderBinder) holder).bind();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ITEM_TYPE_TITLE:
                view = mLayoutInflater.inflate(R.layout.filter_title_holder, parent, false);
                return new TitleHolder(view);
            case ITEM_TYPE_ITEM:
                view = mLayoutInflater.inflate(R.layout.filter_radio_item_holder, parent, false);
                return new ItemHolder(view);
        }

        // Any view type other than the two constants gets an empty placeholder holder.
        return new RecyclerView.ViewHolder(new View(mContext)) {};
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_TYPE_TITLE : ITEM_TYPE_ITEM;
    }

    public static class TitleHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        public TitleHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind() {
            // do nothing
        }

    }

    public class ItemHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {

        private final TextView item;
        private final View icon;

        public ItemHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            icon = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(mOnClickListener);
        }

        @Override
        public void bind() {
            // The first adapter position is taken by the title row
            int position = getBindingAdapterPosition() - 1;
            // Adapter position 3 maps to choice index 2, because the title takes position 0.
            String choice = mChoices.get(position);

            item.setText(choice);
            // The tag is how the shared click listener learns which choice this row holds.
            itemView.setTag(choice);

            itemView.setAlpha(position == mCurrentSelectionIndex ? 1f : .6f);
            icon.setSelected(position == mCurrentSelectionIndex);
        }

    }

}
