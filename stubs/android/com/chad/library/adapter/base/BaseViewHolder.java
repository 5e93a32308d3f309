// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by Maven Central): the members BU4G
// calls.
package com.chad.library.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    BaseQuickAdapter adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    /**
     * A click on the child with this id reaches the adapter's item-child click listener.
     */
    public BaseViewHolder addOnClickListener(int viewId) {
        View child = itemView.findViewById(viewId);
        if (child != null) {
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null && adapter.onItemChildClickListener != null) {
                        adapter.onItemChildClickListener.onItemChildClick(adapter, v, getAdapterPosition());
                    }
                }
            });
        }
        return this;
    }
}
