/*
 * Gives each item in a grid's last row a bottom offset, using the span count of the
 * GridLayoutManager the RecyclerView must have. Example: 10 items in 3 spans leave a remainder of
 * 1, so only position 9 is offset; 9 items leave none, so positions 6 to 8 are. The count treats
 * every item as one span.
 */
package com.syrovia.weidabase.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义列表最下面空间
 */
public class BottomSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int bottomSpacing;

    public BottomSpacingItemDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childAdapterPosition = parent.getChildAdapterPosition(view);
        final int itemCount = state.getItemCount();
        final int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        //获取末尾余下的个数
        int remainder = itemCount % spanCount;
        // 为最后一行的所有项添加底部间距
        if (remainder==0){
            if (childAdapterPosition >= itemCount - spanCount) {
                outRect.bottom = bottomSpacing;
            }
        }else{
            if (childAdapterPosition >= itemCount - remainder) {
                outRect.bottom = bottomSpacing;
            }
        }
    }
}
