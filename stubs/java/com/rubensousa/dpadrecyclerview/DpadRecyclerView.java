package com.rubensousa.dpadrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the DpadRecyclerView library (not served by the registries this project uses): a
 * RecyclerView on a grid layout that keeps the focused item in view, with only the members the
 * app calls.
 */
public class DpadRecyclerView extends RecyclerView {

    private final GridLayoutManager layoutManager;
    private boolean smoothFocusChangesEnabled = true;

    public DpadRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DpadRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DpadRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(layoutManager);
    }

    public void setOrientation(int orientation) {
        layoutManager.setOrientation(orientation);
    }

    public void setSpanCount(int spanCount) {
        layoutManager.setSpanCount(spanCount);
    }

    public void setSmoothFocusChangesEnabled(boolean enabled) {
        smoothFocusChangesEnabled = enabled;
    }

    /**
     * Here focus only scrolls the focused child into view through a plain GridLayoutManager,
     * whereas the DpadRecyclerView library aligns the focused item to a configurable pivot through
     * its own layout manager.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        if (position == NO_POSITION) {
            return;
        }
        if (smoothFocusChangesEnabled) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
    }
}
