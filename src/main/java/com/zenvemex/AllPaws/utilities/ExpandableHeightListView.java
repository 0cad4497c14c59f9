package com.zenvemex.AllPaws.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures itself as tall as all its rows, so it can sit inside a
 * ScrollView without scrolling on its own.
 */
public class ExpandableHeightListView extends ListView {

    private boolean expanded = false;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public void setExpanded(boolean expanded) {

        this.expanded = expanded;
        requestLayout();

    } // setExpanded

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (expanded) {

            // The largest height a measure spec can carry, so every row is measured and counted.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } // if

    } // onMeasure

}
