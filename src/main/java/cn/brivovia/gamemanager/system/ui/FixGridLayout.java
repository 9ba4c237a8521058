/*
 * Lays out children in a fixed grid: every child is forced to the cell size and placed by its
 * index. The cell size, padding and column count each request a new layout when set.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid of equal cells: children fill the columns row by row, each cell mCellWidth x mCellHeight
 * with the padding after it on the right and below.
 */
public class FixGridLayout extends ViewGroup {
    private int mCellWidth;
    private int mCellHeight;
    private int cellPadding;
    private int columns = 1;

    public FixGridLayout(Context context) {
        super(context);
    }

    public FixGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCellWidth(int width) {
        mCellWidth = width;
        requestLayout();
    }

    public void setCellHeight(int height) {
        mCellHeight = height;
        requestLayout();
    }

    /**
     * This one-argument form is separate from View.setPadding, and the view's own padding is
     * ignored in layout.
     */
    public void setPadding(int padding) {
        cellPadding = padding;
        requestLayout();
    }

    public void setColumns(int columns) {
        // Clamped to at least 1, so the division and modulo in measure and layout never divide by
        // zero.
        this.columns = Math.max(1, columns);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cellW = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
        int cellH = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Children are measured at exactly the cell size, whatever their own layout params
            // say.
            getChildAt(i).measure(cellW, cellH);
        }
        // Rounds up. For example, 7 children in 3 columns need (7 + 2) / 3 = 3 rows.
        int rows = (count + columns - 1) / columns;
        // The padding follows the last column and row too. resolveSize then fits the totals to the
        // parent's spec.
        int width = resolveSize(columns * (mCellWidth + cellPadding), widthMeasureSpec);
        int height = resolveSize(rows * (mCellHeight + cellPadding), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Index 4 with 3 columns lands in column 1 of row 1, at cellWidth + padding from the
            // left and cellHeight + padding from the top.
            int left = (i % columns) * (mCellWidth + cellPadding);
            int top = (i / columns) * (mCellHeight + cellPadding);
            child.layout(left, top, left + mCellWidth, top + mCellHeight);
        }
    }
}
