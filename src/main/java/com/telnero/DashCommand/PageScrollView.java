/*
 * Turns a horizontal scroll view into a pager of equal-width pages that snaps to whole pages and
 * reports page changes to a PageScrollListener. Pages are added to one horizontal LinearLayout,
 * and mItems keeps them in the same order. Touch input goes through the OnTouchListener: flings
 * move one page, and a release settles on the nearest page. All movement ends in timedScrollTo,
 * which animates in steps with a CountDownTimer and finishes in timedScrollEnded. Scroll and snap
 * requests made before layout are stored and applied in onLayout, once child widths are measured.
 * Removing the visible page is deferred until the scroll away from it has finished.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageScrollView extends HorizontalScrollView {
	/**
	 * The HorizontalScrollView's single direct child. Every page is added to this wrapper.
	 */
	LinearLayout m_internalWrapper=null;	
	/**
	 * Holds the same views as the wrapper, in the same order, so a page's list index is its page
	 * number.
	 */
	private ArrayList<View> mItems=null;
	/**
	 * Index of the page that is showing or being scrolled to. It changes before an animation
	 * starts, not after it ends.
	 */
	private int mActiveFeature=0;
	/**
	 * Index of a pending animated scroll. The value -1 means none is pending, and onLayout applies
	 * and clears it.
	 */
	private int m_scrollToFeature=-1;
	/**
	 * Index of a pending instant jump. The value -1 means none is pending, and timedSnapTo clears
	 * it once the position holds.
	 */
	private int m_snapToFeature=-1;
	/**
	 * A page waiting to be removed when the current scroll finishes. It is null when no removal is
	 * pending.
	 */
	private View m_removingItem;
	private GestureDetector mGestureDetector;
	private boolean m_enableScrolling=true;
    private PageScrollListener m_pageScrollListener=null;
    /**
     * Minimum horizontal travel, in pixels, for a fling to count as a page swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    /**
     * Minimum horizontal fling speed, in pixels per second, for a swipe to change page.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
      
	public PageScrollView(Context context) {
		super(context);
		
		setup();
	}
	  public interface PageScrollListener {
	  	  public void onLongPress(MotionEvent ev);
	  	  public boolean onSingleTapUp(MotionEvent e);
	  	  public void ViewSwitchBegan();
	  	  public void ViewSwitched(int toViewIndex);
    	  public void showViewIndicator(int viewIndex);    	  
	  }
	
	public PageScrollView(Context context,AttributeSet attrs) {
		super(context, attrs);
		
	    setup();
	}

	public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	   
	
	/**
	 * Called from every constructor, so each instance gets the wrapper, the touch handling and the
	 * gesture detector.
	 */
	private void setup()
	{
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        this.setHorizontalFadingEdgeEnabled(false);
		setupInternalWrapper();
        this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				  
            	  // The indicator is shown on every touch event of any kind, even while scrolling
            	  // is disabled.
            	  if (m_pageScrollListener!=null)
            		  m_pageScrollListener.showViewIndicator(mActiveFeature);
            	
	           	 // A fling that changed page consumes the event, so the settle logic below does
	           	 // not run for it.
	           	 if (mGestureDetector.onTouchEvent(event)) 
	           		 return true; 
	           	 if(m_enableScrolling && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL))
	           	 {
	           		// Settle on the page nearest to the current scroll position
	           		int scrollX = getScrollX();
	           		// The page index comes from this view's own width, so page boundaries sit at
	           		// multiples of it. Example: with a width of 480 and scrollX of 700,
	           		// (700+240)/480 gives page 1, so the target is 480. With scrollX of 730 the
	           		// result is page 2, so the target is 960.
	           		int featureWidth = v.getMeasuredWidth();
	           		mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth); 
	           		int scrollTo = mActiveFeature*featureWidth;
	           		
	           		timedScrollTo(scrollTo);
	           		return true;        
	           		
	           	 }
	           	 else
	           	 {

	           		 // Returning false lets the remaining events reach onTouchEvent, so normal
	           		 // dragging keeps working while the finger is down.
	           		 return false;
	           	 }
			}
		});
		
		// Created after the listener is set but before any touch can arrive. The listener
		// dereferences it on every event.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}
	
	public void setPageScrollListener(PageScrollListener listener) {
		this.m_pageScrollListener=listener;
	}
	
	public void setEnableScrolling(boolean enable) {
		m_enableScrolling=enable;
	}
	
    /**
     * Animation speed in pixels per second.
     */
    private final int SCROLL_SPEED=2000;
	private final int SCROLL_TICK_MILLISECONDS=20;
    
    /**
     * Runs when every scroll has finished, instantly or animated. A pending removal is completed
     * first, so ViewSwitched receives the index after removal.
     */
    private void timedScrollEnded() {
    	if (m_removingItem!=null) {
    		// If it's the current view that is being removed, remove it now
    		removeFeatureItemFinally();
    	}
    	if (m_pageScrollListener!=null)
    		m_pageScrollListener.ViewSwitched(mActiveFeature);
    }
    
    private void timedScrollTo(final int scroll_x) {


    	final int start_x=getScrollX();
    	int scrollDistance=Math.abs(start_x-scroll_x);
    	if (scrollDistance==0) {
    		timedScrollEnded();
    		return;
    	}
    	// Example: a distance of 480 px takes 240 ms, which gives 12 ticks of 40 px each. Any
    	// distance under 40 px gives under 20 ms and 0 ticks, so the view jumps there instead.
    	final long totalMilliseconds=(scrollDistance*1000)/SCROLL_SPEED;
    	int ticks=(int)(totalMilliseconds/SCROLL_TICK_MILLISECONDS);
    	if (ticks==0) {
    		scrollTo(scroll_x, 0);
    		timedScrollEnded();
    		return;
    	}
    	if (m_pageScrollListener!=null) {
    		m_pageScrollListener.ViewSwitchBegan();
    		int active_feature=mActiveFeature;
    		// The indicator shows the index the target page will have once a pending removal at or
    		// before it shifts the list left.
    		if ((m_removingItem!=null) && mItems.indexOf(m_removingItem)<=mActiveFeature)
    			active_feature--;
    		m_pageScrollListener.showViewIndicator(active_feature);
    	}
    	// Integer division can leave a remainder. Example: 500 px over 12 ticks moves 41 px per
    	// tick and reaches 492, and onFinish covers the last 8 px.
    	final int pixelsPerTick=scrollDistance/ticks;
    			
    	new CountDownTimer(totalMilliseconds,SCROLL_TICK_MILLISECONDS) {
    		@Override
    		public void onTick(long millisUntilFinished) {
    			// Converts elapsed time into a tick count. Position is then start ± pixelsPerTick
    			// × (ticks + 1), so the first tick already moves.
    			int x=(int) (totalMilliseconds - millisUntilFinished) / SCROLL_TICK_MILLISECONDS;
    			if (scroll_x>start_x)
    				x=start_x+pixelsPerTick*(x+1);
    			else
    				x=start_x-pixelsPerTick*(x+1);

    			scrollTo(x, 0);
    		}

    		@Override
    		public void onFinish() {
    			// Lands exactly on the target, whatever the rounding or timer jitter in onTick.
    			scrollTo(scroll_x, 0);
    			timedScrollEnded();
    		}
    	}.start();
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Children are measured at this point, so the target page's width is known.
		super.onLayout(changed, l, t, r, b);
		 // Scroll to the requested view once layout has been finalized
		if (m_scrollToFeature != -1)
		{
			mActiveFeature=m_scrollToFeature;  
			// The offset uses the width of the target page itself.
			timedScrollTo(mActiveFeature*mItems.get(mActiveFeature).getMeasuredWidth());
			m_scrollToFeature=-1;
		}
		if (m_snapToFeature!=-1) {
			// Posted so the snap runs after this layout pass has finished.
			post(timedSnapTo);
		}
		
	}

	/**
	 * Rebuilding removes the old wrapper with its pages and starts a new, empty mItems.
	 */
	private void setupInternalWrapper()
	{
		if (m_internalWrapper!=null) {
			m_internalWrapper.removeAllViewsInLayout();
			this.removeView(m_internalWrapper);
		}
		
		m_internalWrapper = new LinearLayout(getContext());
		m_internalWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		m_internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(m_internalWrapper);
		
		mItems = new ArrayList<View>();  		
	}
	
	/**
	 * A scroll to the new page is only recorded here. It is carried out in the next onLayout.
	 */
	public void addFeatureItem(View v,boolean scrollTo)
	{
		m_internalWrapper.addView(v);
		mItems.add(v);
		if (scrollTo)
			m_scrollToFeature= mItems.size()-1;
	}
	
	/**
	 * Example: with page 2 showing at scrollX 960 and a width of 480, removing page 0 makes page 1
	 * active and sets scrollX to 480, so the same content stays on screen.
	 */
	private void removeFeatureItemFinally() {
		// Keep the visible page in place when an earlier item is removed
		int removingIndex=mItems.indexOf(m_removingItem);
		if (removingIndex<=mActiveFeature) {
			mActiveFeature--;
			scrollTo(getScrollX()-m_removingItem.getWidth(),0);
		}
		m_internalWrapper.removeView(m_removingItem);
		mItems.remove(m_removingItem);
		m_removingItem=null;
		m_internalWrapper.requestLayout();
	}
	
	/**
	 * newFeature is an index into the list before the removal. When the visible page is removed,
	 * the view first animates to newFeature and removes the page in timedScrollEnded. Any other
	 * page is removed at once.
	 */
	public void removeFeatureItem(int index, int newFeature) 
	{
		if (index>mItems.size())
			throw new IndexOutOfBoundsException();
		m_removingItem=mItems.get(index);
		if (index==mActiveFeature) {
			mActiveFeature=newFeature;
			timedScrollTo(newFeature*m_removingItem.getMeasuredWidth());
			// m_internalWrapper.removeView will be called at timedScrollEnded, so 
			// can show that we are switching views
		}
		else 
			removeFeatureItemFinally();
			
	}
	
	/**
	 * The animated scroll happens in onLayout, which the layout request here triggers.
	 */
	public void setCurrentFeature(int newFeature)
	{
		if (newFeature > mItems.size())
			throw new IndexOutOfBoundsException();
		m_scrollToFeature=newFeature;
		requestLayout();
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override    
	    	        
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {        
	        try {       
	            if (!m_enableScrolling)
	            	return false;
	            // A finger moving left by more than 50 px goes to the next page. At the last page
	            // nothing happens and false is returned, so the release settles on the nearest
	            // page instead.
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {            
	                // Right to left 
	            	if (mActiveFeature<(mItems.size()-1)) {
	                int scrollTo=getMeasuredWidth();
	                mActiveFeature++;
	                timedScrollTo(mActiveFeature * scrollTo);        
	                return true;
	            	}
	           } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {        
	                // Left to right    
	               if (mActiveFeature>0) {
	            	int scrollTo=getMeasuredWidth();
	                mActiveFeature--;
	               	timedScrollTo(mActiveFeature * scrollTo);        			
	               	return true;
	               }
	            }
	        } catch (Exception e) {        
	        	// Exceptions are only logged, and the method returns false so the touch listener's
	        	// settle logic still runs.
	        	String error = "There was an error processing the Fling event:" + e.getMessage();
	        	Log.e("Fling",error);
	        }     
	      return false; 
	    }        
	    
	    @Override
	    public void onLongPress(MotionEvent ev)
	    {
	 		if (m_pageScrollListener!=null)
	    			m_pageScrollListener.onLongPress(ev);    	
	    }	 
	    
	    @Override
	    public boolean onSingleTapUp (MotionEvent e) {

    		// Without a listener, taps are reported as not handled.
    		if (m_pageScrollListener!=null)
     			return m_pageScrollListener.onSingleTapUp(e);
            return false;
	    }
	  }
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// While scrolling is disabled the scroll view never takes the gesture, so touches reach
		// the page views.
		if (m_enableScrolling)
			return super.onInterceptTouchEvent(ev);
		else
			return false;
	}
	 
	 @Override
	 public boolean onTouchEvent(MotionEvent ev)
	 {
		 // Returning false while disabled stops finger dragging. Programmatic scrollTo calls still
		 // work.
		 if (m_enableScrolling)
			 return super.onTouchEvent(ev);
		 else
			 return false;
	 }
	// Jumps straight to the requested view, retrying until the scroll position sticks
	private Runnable timedSnapTo =new Runnable() {

	@Override
	public void run() {
		// The check is repeated on every run, because a retry can still be queued after the snap
		// has completed.
		if (m_snapToFeature==-1) return;
		
		mActiveFeature =m_snapToFeature;
		int featureWidth = mItems.get(mActiveFeature).getMeasuredWidth();
		int scrollTo=mActiveFeature * featureWidth; 
		scrollTo(scrollTo,0);
		if (getScrollX()==scrollTo)
		{
			m_snapToFeature=-1;
			if (m_pageScrollListener!=null)
				m_pageScrollListener.ViewSwitched(mActiveFeature);
		} 
		else {
			// scrollTo is clamped while the content is narrower than the target, so the jump is
			// retried every 10 ms until the position holds.
			PageScrollView.this.postDelayed(this,10);
		}
		}
	};
	
	/**
	 * This only records the request. It takes effect on the next onLayout, and nothing here asks
	 * for one.
	 */
	public void snapToFeature(int feature) {
		if (feature > mItems.size())
			throw new IndexOutOfBoundsException();
		m_snapToFeature=feature;
		
	}
}
