/*
 * Gives every item a gap of the same density-scaled size before and after it along the scroll
 * axis, so two neighbouring items end up two gaps apart.
 */
package decoration;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap of GAP_DP on both sides of each row along the list's orientation.
 */
public class CarouselItemDecoration extends RecyclerView.ItemDecoration {
    private static final float GAP_DP = 8f;

    private final int orientation;
    private final int gap;

    public CarouselItemDecoration(int orientation, Context context) {
        this.orientation = orientation;
        // The gap is converted from dp to pixels once and rounded; at a density of 2.0 it is 16
        // px, so neighbours are 32 px apart.
        this.gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GAP_DP,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation value other than VERTICAL is treated as horizontal.
        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, gap, 0, gap);
        } else {
            outRect.set(gap, 0, gap, 0);
        }
    }
}
