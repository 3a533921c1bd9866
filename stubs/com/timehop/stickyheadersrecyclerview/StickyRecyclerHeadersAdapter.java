// Stand-in for com.timehop.stickyheadersrecyclerview (the served 0.4.3 is built on the old support
// RecyclerView): the adapter side of sticky section headers, on androidx RecyclerView.
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
    /** Rows with the same id share one header; a negative id means no header. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
