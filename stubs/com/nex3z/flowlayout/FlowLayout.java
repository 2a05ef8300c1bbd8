// Stand-in for com.nex3z:flowlayout (an artifact no registry serves), written from the app's callers:
// a ViewGroup that lays its children out left to right in rows, wrapping to a new row when full.
package com.nex3z.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    private int lebarIsi;

    public FlowLayout(Context context, AttributeSet attrs) {
        // Attributes such as flChildSpacing, flRowSpacing, flMaxRows and flRtl are never read, so
        // children always sit edge to edge, left to right, in as many rows as needed; the library
        // reads them from attrs.
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != GONE) measureChildWithMargins(c, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        int maxW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int tinggi = susun(maxW, false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(lebarIsi + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(tinggi, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        susun(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /** Walks the children row by row; returns the height used, and places them when tata is true. */
    private int susun(int maxW, boolean tata) {
        int x = 0, y = 0, tinggiBaris = 0;
        lebarIsi = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int cw = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + cw > maxW) {
                y += tinggiBaris;
                x = 0;
                tinggiBaris = 0;
            }
            if (tata) {
                int cl = getPaddingLeft() + x + lp.leftMargin;
                int ct = getPaddingTop() + y + lp.topMargin;
                c.layout(cl, ct, cl + c.getMeasuredWidth(), ct + c.getMeasuredHeight());
            }
            x += cw;
            lebarIsi = Math.max(lebarIsi, x);
            tinggiBaris = Math.max(tinggiBaris, ch);
        }
        return y + tinggiBaris;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
