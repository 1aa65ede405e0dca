package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter side of drag-to-reorder and swipe-to-dismiss; an ItemTouchHelper callback forwards its
 * events here.
 */
public interface ItemTouchHelperAdapter {

    /**
     * @param fromPosition - Position the item was dragged from.
     * @param toPosition   - Position the item was dropped at.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * @param position          - Position of the swiped item.
     * @param recyclerView      - The list.
     * @param coordinatorLayout - Layout for an undo snackbar.
     */
    void onItemDismiss(int position, @NonNull RecyclerView recyclerView, CoordinatorLayout coordinatorLayout);

    /**
     * @param viewHolder - Holder that started a drag or swipe.
     */
    void onItemSelected(RecyclerView.ViewHolder viewHolder);

    /**
     * @param viewHolder - Holder whose drag or swipe ended.
     */
    void onClearView(RecyclerView.ViewHolder viewHolder);
}
