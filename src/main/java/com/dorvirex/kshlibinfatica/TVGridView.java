package com.dorvirex.kshlibinfatica;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose focused item is marked, so a D-pad user sees where they are. The layout
 * manager comes from the layout.
 */
public class TVGridView extends RecyclerView {

    private static final float FOCUSED_SCALE = 1.05f;

    public TVGridView(@NonNull Context context) {
        super(context);
    }

    public TVGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TVGridView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void selectView(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
        float scale = hasFocus ? FOCUSED_SCALE : 1f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
    }
}
