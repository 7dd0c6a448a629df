package com.syrovia.yinlifun.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves free space, in px, below the last item of a list, so it can scroll clear of the bottom
 * edge.
 */
public class BottomItemDecoration extends RecyclerView.ItemDecoration {
    private final int mBottom;

    public BottomItemDecoration(int bottom) {
        mBottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = mBottom;
        }
    }
}
