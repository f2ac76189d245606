/*
 * A GridView that measures itself tall enough to show every row. It then writes the measured
 * height, and a width trimmed to seven equal columns, into its own layout params. Finally it
 * notifies the registered listeners so that other views can match that width.
 */
package bg.renlalio.android.namedays.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class ExpandedGridView extends GridView {

	public interface MeasureListener {
		void onMeasure();
	}

	private List<MeasureListener> listeners = new ArrayList<MeasureListener>();
	private boolean expanded = true;

	public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExpandedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ExpandedGridView(Context context) {
		super(context);
	}

	/**
	 * Adds to the list rather than replacing it, so each registered listener runs on every
	 * expanded measure pass.
	 */
	public void setOnMeasureListener(MeasureListener l){
		listeners.add(l);
	}
	
	@SuppressLint("WrongCall")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    if (expanded) {
	        // measure with the largest possible height so that all rows are shown
	        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
	        // The expand size is shifted right by two because MeasureSpec keeps the mode in its
	        // top two bits, and AT_MOST lets the grid report its full content height.
	        super.onMeasure(widthMeasureSpec, expandSpec);

	        ViewGroup.LayoutParams params = getLayoutParams();
	        params.height = getMeasuredHeight();
	        // round the width down so that the 7 day columns are of equal width
	        params.width = (getMeasuredWidth() - 8) / 7 * 7 + 8;
			// The trimmed width is set before the listeners run, so they read it. For example, a
			// measured width of 1000 gives (992 / 7) * 7 + 8 = 995.
			for (MeasureListener l : listeners) {
	        l.onMeasure();
	        }
	    } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
