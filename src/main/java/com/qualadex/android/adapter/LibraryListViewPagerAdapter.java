/*
 * Supplies one page per tab entry, each page being a vertical RecyclerView backed by its own
 * LibraryListAdapter. The tab list arrives through updateData, which replaces the whole list and
 * redraws every page. getItemCount and getTabTitle read that same list. Each holder builds its
 * inner list once when it is created, and its bind then hands the inner adapter the tab data at
 * the holder's current position.
 */
package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.LibraryListViewModel;

import java.util.ArrayList;

/**
 * Pages the library tabs, each page holding a list of its assets
 */
public class LibraryListViewPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Null until updateData first runs, so getItemCount reports zero pages until then.
     */
    private ArrayList<LibraryListViewModel.TabData> tabDatas;

    public LibraryListViewPagerAdapter(@NonNull Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (tabDatas != null) {
            return tabDatas.size();
        }
        return 0;
    }

    /**
     * Reads the tab text for a page, so updateData must already have supplied a list that covers
     * position.
     */
    public String getTabTitle(int position) {
        return tabDatas.get(position).tabText;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AssetListHolder assetListHolder = (AssetListHolder) holder;
        assetListHolder.bind();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(@NonNull ArrayList<LibraryListViewModel.TabData> viewModelTabDatas) {
        // The caller's list is kept by reference, so later changes to it are seen on the next
        // bind.
        tabDatas = viewModelTabDatas;
        // A full refresh, because the whole tab list may differ from the previous one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AssetListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.plain_recycler_view, parent, false);
        return new AssetListHolder(view);
    }

    public class AssetListHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        private final RecyclerView mRecyclerView;
        private final LibraryListAdapter mLibraryListAdapter;

        public AssetListHolder(@NonNull View itemView) {
            super(itemView);
            // Padding is horizontal only, and with clipToPadding true the rows are clipped at the
            // padded edges while they scroll.
            int listPadding = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_small);
            mLibraryListAdapter = new LibraryListAdapter(mContext);
            mRecyclerView = itemView.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            mRecyclerView.setPadding(listPadding, 0, listPadding, 0);
            mRecyclerView.setClipToPadding(true);
            // The divider skips any view whose id is the library list header, so no line is drawn
            // for header rows.
            mRecyclerView.addItemDecoration(new RecyclerViewListDivider(mContext) {
                @Override
                public boolean isIgnoreViewId(int viewId) {
                    return viewId == R.id.library_list_header;
                }
            });
            mRecyclerView.setAdapter(mLibraryListAdapter);
        }

        @Override
        public void bind() {
            // The position read at bind time picks the tab and is also passed to the inner adapter
            // as its second argument.
            int position = getBindingAdapterPosition();
            mLibraryListAdapter.setTabData(tabDatas.get(position), position);
        }
    }
}
