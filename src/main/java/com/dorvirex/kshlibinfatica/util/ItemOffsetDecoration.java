package com.dorvirex.kshlibinfatica.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A decoration for RecyclerView items that adds padding to the left, right, top, and bottom of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;

    /**
     * Creates a new ItemOffsetDecoration with the specified item offset.
     *
     * @param itemOffset the amount of padding to add to each item
     */
    public ItemOffsetDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }

    /**
     * Creates a new ItemOffsetDecoration with the specified context and item offset resource ID.
     *
     * @param context        the context used to retrieve the item offset resource
     * @param itemOffsetId   the resource ID for the amount of padding to add to each item
     */
    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        // The dimension is converted to whole pixels once, at construction. Later configuration
        // changes do not update it.
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every side gets the same offset, so neighbouring items are separated by twice the value.
        // An 8px offset gives 16px between items and 8px at the outer edges.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
