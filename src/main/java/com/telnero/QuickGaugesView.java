/*
 * Full-display RelativeLayout that holds every gauge view and keeps m_gaugeList in the same
 * front-to-back order as its children. Selection is held both in m_selectedGauge and in each
 * gauge's selected flag, and setSelectedGauge keeps the two in step. While editing, a touch
 * listener selects a gauge on tap and, in move mode, drags the selected gauge with its center
 * clamped to the screen. Holding it at the left or right edge asks the connector to scroll. The
 * connector must be set before adding, duplicating, editing or dragging, since those paths call it
 * without a null check.
 */
package com.telnero;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Container for all gauge views.
 * Container of QuickGaugeView.
 */
public class QuickGaugesView extends RelativeLayout
{
	/**
	 * The last element is topmost; getGaugeAtLocation searches from the end and BringGaugeToFront
	 * moves a gauge to the end.
	 */
	ArrayList<QuickGaugeView> m_gaugeList = new ArrayList<>();
	QuickGaugeView m_selectedGauge = null;
	/**
	 * Kept until the next setEditing call, which selects it and starts a move.
	 */
	QuickGaugeView m_transferredGauge = null;
	/**
	 * Offset between the finger's raw position and the gauge's top-left, taken on ACTION_DOWN so
	 * the gauge does not jump under the finger.
	 */
	int m_draggingOffsetX = 0;
	int m_draggingOffsetY = 0;
	boolean m_isEditing = false;
	boolean m_isGaugeMoving = false;
	
	/**
	 * Timeout is used to prevent scrolling while the gauge
	 * is only briefly touching the edge.
	 */ 
	long m_movingEdgeMilliseconds = -1;
	/**
	 * With a limit of 0, the first move event at an edge only starts the timer, and any later one
	 * at least 1 ms after it scrolls.
	 */
	private static final int MOVING_EDGE_TIME_LIMIT = 0;  
	int m_movingEdgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_NONE;
	
	QuickGaugesConnector m_connector = null;
	
	public interface QuickGaugesConnector
	{
		
		static final int MOVING_EDGE_DIRECTION_NONE = -1;
		static final int MOVING_EDGE_DIRECTION_LEFT = 0;
		static final int MOVING_EDGE_DIRECTION_RIGHT = 1;		
		public void gaugeMoveBegin();
		public void gaugeMoveFinished();
		public void displayGaugeOptions();
		public void launchEditGauge(boolean hasNoDial);
		/**
		 * Scroll the gauge #gaugeview to the page given by direction 
		 * (e.g. to the left or right of the current page)
		 */
		public void scrollGauge(int direction, QuickGaugeView gaugeview);
		/**
		 * Returns the handle of a new native gauge copied from the given one.
		 */
		public int copyGauge(int handle);
		public boolean checkCanScroll(int direction);
	}

	public QuickGaugesView(Context context) {
		super(context);		
		setLayoutParams();
	}
	/**
	 * Sizes the container to the display in pixels; onConfigurationChanged refreshes it after
	 * rotation.
	 */
	private void setLayoutParams()
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		LayoutParams relativeLayoutParams = 
				new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight());
		super.setLayoutParams(relativeLayoutParams);
	}
	public void setListener(QuickGaugesConnector connector)
	{
		m_connector = connector;
	}
	/**
	 * Creates a new native gauge, sizes it as Medium, centers it, adds it on top, selects it and
	 * opens the editor.
	 */
	public void addGauge()
	{		
		QuickGaugeView gauge = new QuickGaugeView(getContext());
		gauge.setRelativeSize("Medium");
		gauge.setCenter(0.5, 0.5);  // Middle of screen
		m_gaugeList.add(gauge);
		setSelectedGauge(gauge);
		super.addView(gauge);
		m_connector.launchEditGauge(true);
	}
	/**
	 * Adds an existing gauge without changing the selection; updateFrame runs after adding so its
	 * frame fits the current orientation.
	 */
	public void addGauge(QuickGaugeView gauge)
	{		
		m_gaugeList.add(gauge);
		super.addView(gauge);
		gauge.updateFrame();		
	}
	public void transferGauge(QuickGaugeView gauge)
	{		
		m_gaugeList.add(gauge);
		super.addView(gauge);
		gauge.updateFrame();
		m_transferredGauge = gauge;
	}
	/**
	 * Needs a selected gauge, since m_selectedGauge is dereferenced. setRelativeSize recomputes
	 * the copied width for Small, Medium and Large and keeps it for Custom.
	 */
	public void duplicateSelectedGauge()
	{
		int duplicateGaugeHandle = m_connector.copyGauge(m_selectedGauge.getQuickObjectHandle());
		QuickGaugeView gauge = new QuickGaugeView(getContext(), duplicateGaugeHandle);
		gauge.setCenter(0.5, 0.5); // Middle of screen
		gauge.setSizeWidth(m_selectedGauge.getSizeWidth());
		gauge.setRelativeSize(m_selectedGauge.getRelativeSize());
		addGauge(gauge);
		setSelectedGauge(gauge);
		m_connector.gaugeMoveBegin();
	}
	/**
	 * With destroyGauge false the native handle stays alive after the view is removed.
	 */
	public void removeGauge(QuickGaugeView gauge, boolean destroyGauge)
	{
		if (m_selectedGauge == gauge)
		{
			m_selectedGauge = null;
		}
		m_gaugeList.remove(gauge);
		super.removeView(gauge);
		if (destroyGauge)
		{
			gauge.destroyHandle();
		}		
	}
	/**
	 * Returns null past the end; a negative index throws from ArrayList.get.
	 */
	public QuickGaugeView getGaugeByIndex(int i)
	{
		return i >= m_gaugeList.size() ? null : m_gaugeList.get(i);
	}
	public int getGaugeCount()
	{
		return m_gaugeList.size();
	}	
	/**
	 * Runs on both entering and leaving edit mode; a pending transferred gauge is selected and
	 * moved and then forgotten, otherwise selection and move mode are cleared.
	 */
	public void setEditing(boolean isEditing)
	{
		m_isEditing = isEditing;
		if (isEditing)
		{			
			this.setOnTouchListener(touchListener);
		}
		else
		{			
			this.setOnTouchListener(null);
		}
		if (null == m_transferredGauge)
		{			
			setSelectedGauge(null);
			m_isGaugeMoving = false;
		}
		else
		{		
			setSelectedGauge(m_transferredGauge);
			m_connector.gaugeMoveBegin();
			m_transferredGauge = null;
		}
	}
	public boolean getEditing()
	{
		return m_isEditing;
	}	
	public void clearSelectedGauge()
	{
		setSelectedGauge(null);
	}
	/**
	 * Only sets the flag; the gauge dragged is whichever is already selected.
	 */
	public void beginMoveGauge(QuickGaugeView gauge)
	{
		m_isGaugeMoving = true;
	}	
	/**
	 * Hit testing uses view coordinates, dragging uses raw coordinates; the drag stays consistent
	 * because the offset is taken in raw coordinates too. Returning true keeps MOVE and UP events
	 * coming.
	 */
	private OnTouchListener touchListener = new OnTouchListener()
	{
	    @Override
	    public boolean onTouch(View view, MotionEvent event)
	    {
	    	QuickGaugeView gauge = getGaugeAtLocation((int)event.getX(), (int)event.getY());	    	
	        switch (event.getAction())
	        {
	            case MotionEvent.ACTION_DOWN:
	            {
	            	// E.g. raw x 600 with gauge left 500 gives offset 100, so a later move to 650
	            	// puts the left edge at 550.
	            	if (m_isGaugeMoving && null != m_selectedGauge)
	            	{
		            	m_draggingOffsetX = ((int)event.getRawX() - m_selectedGauge.getTopLeft().x);
		            	m_draggingOffsetY = ((int)event.getRawY() - m_selectedGauge.getTopLeft().y);
	            	}
	            	break;
	            }
	            case MotionEvent.ACTION_UP:
	            {
	            	// A tap on a gauge outside move mode selects it, raises it and shows options.
	            	// In move mode, releasing over the selected gauge keeps moving, while
	            	// releasing anywhere else, empty space included, stores its fractional center
	            	// and ends the move.
	            	if (null != gauge && !m_isGaugeMoving)
	            	{
	            		setSelectedGauge(gauge);
	            		BringGaugeToFront(gauge);
	            		m_connector.displayGaugeOptions();
	            	}
	            	else if (m_isGaugeMoving && gauge != m_selectedGauge)
	            	{
	            		if (null != m_selectedGauge)
	            		{
	            			m_selectedGauge.setCoordinatesFromFrame();
	            		}
	            		m_isGaugeMoving = false;
	            		setSelectedGauge(null);
	            		m_connector.gaugeMoveFinished();
	            	}	            	
	                break;
	            }
	            case MotionEvent.ACTION_MOVE:
	            {
	            	if (m_isGaugeMoving && null != m_selectedGauge)
	            	{
		            	int newX = ((int)event.getRawX() - m_draggingOffsetX);
		            	int newY = ((int)event.getRawY() - m_draggingOffsetY);
		            	int halfWidth = m_selectedGauge.getLayoutParams().width / 2;
		            	int halfHeight = m_selectedGauge.getLayoutParams().height / 2;		            					            					            	
		            	int movingEdgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_NONE;
		            	// Keeps the gauge center inside the container, e.g. width 1080, half-width
		            	// 264, newX 900 becomes 816 with direction RIGHT; only horizontal edges
		            	// trigger scrolling.
		            	if (newX + halfWidth < 0)
		            	{
		            		movingEdgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_LEFT;
		            		newX = 0 - halfWidth;		            		
		            	}
		            	else if (newX + halfWidth > getLayoutParams().width)
		            	{
		            		movingEdgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_RIGHT;
		            		newX = getLayoutParams().width - halfWidth;		            		
		            	}
		            	if (newY + halfHeight < 0)
		            	{
		            		newY = 0 - halfHeight;		            		
		            	}
		            	else if (newY + halfHeight > getLayoutParams().height)
		            	{
		            		newY = getLayoutParams().height - halfHeight;		            		
		            	}		            
		            	m_selectedGauge.setTopLeft(newX, newY);
		            	// Called on every move, so leaving the edge resets the timer.
		            	handleMovingEdge(movingEdgeDirection);
		            	// setTopLeft only edits margins, so a layout pass is needed to move the
		            	// view.
		            	requestLayout();
	            	}
	            	break;
	            }
	            default:
	            	break;
	        }
	        return true;
	    }
	};
	/**
	 * Uses laid-out sizes and m_topLeft, top-left inclusive and bottom-right exclusive; the
	 * topmost match wins, or null.
	 */
	private QuickGaugeView getGaugeAtLocation(int x, int y)
	{
		QuickGaugeView gaugeAtLocation = null;
		// Search from the topmost gauge down.
		ListIterator<QuickGaugeView> it = m_gaugeList.listIterator(m_gaugeList.size());
		while (it.hasPrevious())
		{
			QuickGaugeView gauge = it.previous();
			Point topLeft = gauge.getTopLeft();
			if (x >= topLeft.x && x < (topLeft.x + gauge.getWidth()) &&
					y >= topLeft.y && y < (topLeft.y + gauge.getHeight()))
			{
				gaugeAtLocation = gauge;
				break;
			}		
		}
		return gaugeAtLocation;
	}
	/**
	 * Returns the first gauge flagged selected, which after setSelectedGauge is the one held in
	 * m_selectedGauge.
	 */
	public QuickGaugeView getSelectedGauge()
	{
		Iterator<QuickGaugeView> gauges = m_gaugeList.iterator();
		QuickGaugeView selectedGauge = null;
		while (gauges.hasNext()) 
		{
			QuickGaugeView gauge = gauges.next();
			if (gauge.getIsSelected())
			{
				selectedGauge = gauge;
				break;
			}
		}
		return selectedGauge;
	}
	/**
	 * Flags at most the one matching gauge; null or a gauge not in the list clears every flag. All
	 * gauges are redrawn so the tint follows.
	 */
	public void setSelectedGauge(QuickGaugeView gauge)
	{
		Iterator<QuickGaugeView> gauges = m_gaugeList.iterator();
		m_selectedGauge = gauge;
		while (gauges.hasNext()) 
		{
			QuickGaugeView _gauge = gauges.next();
			_gauge.setIsSelected(_gauge == gauge);
		}
		invalidateGauges();
	}	
	/**
	 * bringToFront reorders the child views, and the list is reordered to match so hit testing
	 * prefers this gauge.
	 */
	private void BringGaugeToFront(QuickGaugeView gauge)
	{
		gauge.bringToFront();
    	m_gaugeList.remove(gauge);
   		m_gaugeList.add(gauge);
	}
	/**
	 * The timer is not reset after scrolling, so every move event held at the edge scrolls again.
	 */
	private void handleMovingEdge(int direction)
	{	
		// Incrementing timer.
		if (direction == QuickGaugesConnector.MOVING_EDGE_DIRECTION_NONE)
		{
			m_movingEdgeMilliseconds = -1;
		}
		else if (m_movingEdgeMilliseconds == -1)
		{
			m_movingEdgeMilliseconds = System.currentTimeMillis();
		}
		else if ((System.currentTimeMillis() - m_movingEdgeMilliseconds) > MOVING_EDGE_TIME_LIMIT)
		{
		    m_connector.scrollGauge(direction, m_selectedGauge);
		}
	}
	public void onConfigurationChanged()
	{		
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		this.getLayoutParams().width = display.getWidth();
		this.getLayoutParams().height = display.getHeight();
		for (int i = 0; i < m_gaugeList.size(); ++i)
		{
			QuickGaugeView gauge = m_gaugeList.get(i);
			gauge.onConfigurationChanged();
		}
	}
	public void invalidateGauges()
	{		
		for (int i = 0; i < m_gaugeList.size(); ++i)
		{
			QuickGaugeView gauge = m_gaugeList.get(i);
			gauge.invalidate();
		}
	}

	/**
	 * While a gauge is moving, calls with a handle list are skipped but null still renders
	 * everything; an empty array renders nothing.
	 */
	public void render(int[] handleList)
	{
		boolean renderAllGauges = (handleList == null);
		if (!m_isGaugeMoving || renderAllGauges)
		{
			for (int i = 0; i < m_gaugeList.size(); ++i)
			{
				QuickGaugeView gauge = m_gaugeList.get(i);
				if (null != handleList)
				{
					for (int h = 0; h < handleList.length; ++h)
					{
						if (gauge.getQuickObjectHandle() == handleList[h])
						{
							gauge.render();
							break;
						}
					}
				}
				else
				{
					gauge.render();
				}
			}
		}
	}
	/**
	 * Schedules disposal for each handle but leaves the views and list intact.
	 */
	public void destroyAllGaugeHandles()
	{
		for (int i = 0; i < m_gaugeList.size(); ++i)
		{				
			QuickGaugeView gauge = m_gaugeList.get(i);
			gauge.destroyHandle();
		}
	}
}
