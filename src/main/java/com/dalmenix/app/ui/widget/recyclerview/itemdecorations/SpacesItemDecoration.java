package com.dalmenix.app.ui.widget.recyclerview.itemdecorations;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing between the cells of a grid (or a list, as one column). The horizontal spacing is split
 * so every column keeps the same width; the bottom spacing goes under every row. With includeEdge
 * the outer sides (left and right edge, top of the first row) get the spacing too. The spacings
 * are dimen ids, read from the RecyclerView's resources when the offsets are asked for.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mLeftSpacingRes;
    private final boolean mLeftIncludeEdge;
    private final int mBottomSpacingRes;
    private final boolean mBottomIncludeEdge;

    private SpacesItemDecoration(SpacesItemDecorationBuilder builder) {
        mLeftSpacingRes = builder.mLeftSpacingRes;
        mLeftIncludeEdge = builder.mLeftIncludeEdge;
        mBottomSpacingRes = builder.mBottomSpacingRes;
        mBottomIncludeEdge = builder.mBottomIncludeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Resources res = parent.getResources();
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        int spanCount = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
        int column = position % spanCount;

        if (mLeftSpacingRes != 0) {
            int spacing = res.getDimensionPixelSize(mLeftSpacingRes);
            if (mLeftIncludeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
            }
        }
        if (mBottomSpacingRes != 0) {
            int spacing = res.getDimensionPixelSize(mBottomSpacingRes);
            outRect.bottom = spacing;
            if (mBottomIncludeEdge && position >= 0 && position < spanCount) {
                outRect.top = spacing;
            }
        }
    }

    public static class SpacesItemDecorationBuilder {
        private int mLeftSpacingRes;
        private boolean mLeftIncludeEdge;
        private int mBottomSpacingRes;
        private boolean mBottomIncludeEdge;

        public SpacesItemDecorationBuilder setLeftSpacingRes(int dimenRes, boolean includeEdge) {
            mLeftSpacingRes = dimenRes;
            mLeftIncludeEdge = includeEdge;
            return this;
        }

        public SpacesItemDecorationBuilder setBottomSpacingRes(int dimenRes, boolean includeEdge) {
            mBottomSpacingRes = dimenRes;
            mBottomIncludeEdge = includeEdge;
            return this;
        }

        public SpacesItemDecoration build() {
            return new SpacesItemDecoration(this);
        }
    }
}
