package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, adjusts the span count so each column comes close to a target width. If the
 * RecyclerView has no width yet, it recomputes after the first layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * A weak reference, so the manager does not keep a detached RecyclerView alive. It is cleared
	 * on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
	/**
	 * The count asked for, which each computation starts from.
	 */
	protected final int columns;
	/**
	 * The listener waiting for the first layout, removed on detach so it does not keep the view.
	 */
	private SpanCountListener spanCountListener;

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns = columns;
	}
	
    // picks the span count whose column width comes closest to the screen width divided by the given count
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
	    
		// A width of 0 means the view has not been laid out yet.
		if (recyclerView.getWidth() == 0) {
			//layout is not yet occurred in the RecyclerView, we need to update our count later
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			spanCountListener = new SpanCountListener(recyclerView);
			vto.addOnGlobalLayoutListener(spanCountListener);
			//let's give some estimate number to work with meanwhile
			return spanCount;
		}
	    
		Context context = recyclerView.getContext();
		if(DisplayUtils.isLargeScreen(context)) {
			// Example: screen 1200 and spanCount 3 give a target of 400. With a RecyclerView width
			// of 2000, 3→666, 4→500, 5→400 (diff 0), and 6→333, where the diff grows, so it stops
			// and 5 is chosen.
			int desiredWidthPx = DisplayUtils.getScreenWidth(context) / spanCount;
			int bestSpanCount = spanCount;
			int bestSpanCountDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
	        
			int width = recyclerView.getWidth();
			// Try up to 9 more columns and stop once the difference grows again
	        for(int spanI = 0; spanI < 9; spanI++) {
	        	int spanAttempt = spanCount + spanI;
	        	
		        int childWidthPx = width / spanAttempt;
		        int spanCountDiff = Math.abs(childWidthPx - desiredWidthPx);

		        // The strict comparison means a tie keeps the smaller count.
		        if  (spanCountDiff < bestSpanCountDiff) {
		            bestSpanCount = spanAttempt;
		            bestSpanCountDiff = spanCountDiff;
		        }
		        else if (spanCountDiff > lastDiff) {
		            break;
		        }
		        lastDiff = spanCountDiff;
		    }
	
		    return bestSpanCount;
		}
		return spanCount;
    }
    
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
    	private RecyclerView recyclerView;
    	
    	public SpanCountListener(RecyclerView recyclerView) {
    		this.recyclerView = recyclerView;
    	}
        @Override
        public final void onGlobalLayout() {
	        // Removes itself first so it runs only once. The old method name is the only one
	        // before JELLY_BEAN.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } else {
	            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        
	        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
	        // The base passed in is the count asked for, not an earlier computed result.
	        layoutManager.setSpanCount(computeSpanCount(columns));
	    }
	}

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columns));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
        if (spanCountListener != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(spanCountListener);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(spanCountListener);
            }
            spanCountListener = null;
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step with the base class.
        this.spanCount = spanCount;
    }
}
