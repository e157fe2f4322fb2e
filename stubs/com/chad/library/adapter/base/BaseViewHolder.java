/*
 * Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder, written for this project: only the
 * members the app calls (the app's holders find their own views through itemView).
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }
}
