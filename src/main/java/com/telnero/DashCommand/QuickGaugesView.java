/*
 * A full-screen container that keeps a list of gauge views, draws them, and, while editing, lets
 * the user select, drag and drop them. m_gaugeList matches the child views and is ordered back to
 * front: hit testing walks it from the end, and raising a gauge moves it to the end. setEditing
 * installs the touch listener. In that listener, lifting a finger on a gauge selects it and asks
 * the connector for options. While m_isGaugeMoving, dragging moves the selected gauge with its
 * center clamped to this view, and holding it at the left or right edge asks the connector to
 * scroll. Set the connector before addGauge(), duplicateSelectedGauge or editing touches, since
 * they call it directly.
 */
package com.telnero.DashCommand;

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
import com.telnero.QuickGaugeView;

public class QuickGaugesView extends RelativeLayout
{
	/**
	 * Callbacks to the owner: showing gauge options, copying a gauge's native handle, edge
	 * scrolling, move begin and finish, and opening the gauge editor (newGauge is true from
	 * addGauge()).
	 */
	public interface QuickGaugesConnector
	{
		public void displayGaugeOptions();
		public int copyGauge(int srcHandle);
		public boolean checkCanScroll(int direction);
		/**
		 * Direction values passed to scrollGauge; NONE means the dragged gauge's center is within
		 * the horizontal bounds.
		 */
		public static final int MOVING_EDGE_DIRECTION_NONE = -1;
		public static final int MOVING_EDGE_DIRECTION_LEFT = 0;
		public static final int MOVING_EDGE_DIRECTION_RIGHT = 1;
		public void scrollGauge(int direction, QuickGaugeView movingGauge);
		public void gaugeMoveBegin();
		public void gaugeMoveFinished();
		public void launchEditGauge(boolean newGauge);
	}
	
	
	
	/**
	 * With 0, scrolling is requested on any later edge move event at least 1 ms after the first
	 * one.
	 */
	private static final int MOVING_EDGE_TIME_LIMIT = 0;
	
	/**
	 * Gauges in back-to-front order. m_transferredGauge is selected and starts moving on the next
	 * setEditing call. The dragging offsets hold the distance from the touch-down raw point to the
	 * gauge's top-left, so the gauge does not jump under the finger. m_movingEdgeMilliseconds is
	 * -1 when not at an edge.
	 */
	ArrayList<QuickGaugeView> m_gaugeList = new ArrayList<QuickGaugeView>();
	QuickGaugeView m_selectedGauge = null;
	QuickGaugeView m_transferredGauge = null;
	int m_draggingOffsetX = 0;
	int m_draggingOffsetY = 0;
	boolean m_isEditing = false;
	boolean m_isGaugeMoving = false;
	long m_movingEdgeMilliseconds = -1;
	int m_movingEdgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_NONE;
	
	QuickGaugesConnector m_connector = null;
	
	public QuickGaugesView(Context context) {
		super(context);
		setLayoutParams();
	}
	
	/**
	 * Sized to the default display's width and height in pixels.
	 */
	private void setLayoutParams()
	{
		Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		LayoutParams params = new LayoutParams(display.getWidth(), display.getHeight());
		super.setLayoutParams(params);
	}
	public void setListener(QuickGaugesConnector con)
	{
		m_connector = con;
	}
	
	/**
	 * Creates a medium gauge centered on screen, selects it, then opens the editor as a new gauge.
	 */
	public void addGauge()
	{
		QuickGaugeView gauge = new QuickGaugeView(getContext());
		gauge.setRelativeSize("Medium");
		gauge.setCenter(0.5,  0.5);
		
		m_gaugeList.add(gauge);
		setSelectedGauge(gauge);
		super.addView(gauge);
		
		m_connector.launchEditGauge(true);
	}
	
	/**
	 * Adds without changing the selection.
	 */
	public void addGauge(QuickGaugeView gauge)
	{
		m_gaugeList.add(gauge);
		super.addView(gauge);
		gauge.updateFrame();
	}
	
	/**
	 * Like addGauge, but remembers the gauge so the next setEditing selects it and starts a move.
	 */
	public void transferGauge(QuickGaugeView gauge)
	{
		m_gaugeList.add(gauge);
		super.addView(gauge);
		gauge.updateFrame();
		m_transferredGauge = gauge;
	}
	
	/**
	 * Needs a selected gauge. The connector copies its native handle; the copy is centered with
	 * the same size, then selected, and a move begins.
	 */
	public void duplicateSelectedGauge()
	{
		int newHandle = m_connector.copyGauge(m_selectedGauge.getQuickObjectHandle());
		QuickGaugeView gauge = new QuickGaugeView(getContext(), newHandle);
		gauge.setCenter(0.5, 0.5);
		gauge.setSizeWidth(m_selectedGauge.getSizeWidth());
		gauge.setRelativeSize(m_selectedGauge.getRelativeSize());
		
		addGauge(gauge);
		setSelectedGauge(gauge);
		m_connector.gaugeMoveBegin();
	}
	
	/**
	 * Clears the selection if the removed gauge was selected. With destroyHandle false, the native
	 * object is kept.
	 */
	public void removeGauge(QuickGaugeView gauge, boolean destroyHandle)
	{
		if (m_selectedGauge == gauge)
			m_selectedGauge = null;
		m_gaugeList.remove(gauge);
		super.removeView(gauge);
		if (destroyHandle)
			gauge.destroyHandle();
	}
	
	/**
	 * Returns null for indexes past the end; a negative index throws from ArrayList.
	 */
	public QuickGaugeView getGaugeByIndex(int index)
	{
		if (index >= m_gaugeList.size())
			return null;
		return m_gaugeList.get(index);
	}
	
	public int getGaugeCount()
	{
		return m_gaugeList.size();
	}
	
	/**
	 * Toggling editing clears the selection and any move, unless a gauge was transferred. In that
	 * case the gauge is selected, a move begins, and the pending transfer is cleared.
	 */
	public void setEditing(boolean value)
	{
		m_isEditing = value;
		if (m_isEditing)
			setOnTouchListener(touchListener);
		else
			setOnTouchListener(null);
		
		if (m_transferredGauge == null)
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
	 * Only sets the flag; dragging acts on m_selectedGauge, so select the gauge first.
	 */
	public void beginMoveGauge(QuickGaugeView gauge)
	{
		m_isGaugeMoving = true;
	}
	
	/**
	 * Walks from the end of the list (frontmost gauge) so overlapping gauges resolve to the top
	 * one. Right and bottom edges are exclusive.
	 */
	private QuickGaugeView getGaugeAtLocation(int x, int y)
	{
		ListIterator iter = m_gaugeList.listIterator(m_gaugeList.size());
		while (iter.hasPrevious())
		{
			QuickGaugeView gauge = (QuickGaugeView)iter.previous();
			Point tl = gauge.getTopLeft();
			if (x >= tl.x && x < tl.x + gauge.getWidth())
			{
				if (y >= tl.y && y < tl.y + gauge.getHeight())
				{
					return gauge;
				}
			}	
		}
		
		return null;
	}
	
	/**
	 * Reads the gauges' own selected flags rather than m_selectedGauge, and returns the first
	 * flagged one in list order.
	 */
	public QuickGaugeView getSelectedGauge()
	{
		Iterator<QuickGaugeView> iter = m_gaugeList.iterator();
		while (iter.hasNext())
		{
			QuickGaugeView gauge = iter.next();
			if (gauge.getIsSelected())
				return gauge;
		}
		return null;
	}
	
	/**
	 * Flags only the given gauge; null clears all flags.
	 */
	public void setSelectedGauge(QuickGaugeView gauge)
	{
		Iterator<QuickGaugeView> iter = m_gaugeList.iterator();
		m_selectedGauge = gauge;
		while (iter.hasNext())
		{
			QuickGaugeView g = iter.next();
			boolean isSelected = (g == gauge);
			g.setIsSelected(isSelected);
		}
		
		invalidateGauges();
	}
	
	private OnTouchListener touchListener = new OnTouchListener(){

		public boolean onTouch(View v, MotionEvent event) {
			// Hit testing uses view-relative coordinates, while dragging below uses raw screen
			// coordinates together with the offset from touch-down.
			QuickGaugeView touchedGauge = getGaugeAtLocation((int)event.getX(), (int)event.getY());
			
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if (m_isGaugeMoving)
				{
					if (m_selectedGauge != null)
					{
						m_draggingOffsetX = (int)event.getRawX() - m_selectedGauge.getTopLeft().x;
						m_draggingOffsetY = (int)event.getRawY() - m_selectedGauge.getTopLeft().y;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_isGaugeMoving)
				{
					if (m_selectedGauge != null)
					{
						// The gauge's center is its top-left plus half its layout size. Example: a
						// 200-wide gauge at x = -150 has center -50 < 0. x is clamped to -100,
						// which puts the center on the left edge, and the direction becomes LEFT.
						int x = (int)event.getRawX() - m_draggingOffsetX;
						int y = (int)event.getRawY() - m_draggingOffsetY;
						int cx2 = m_selectedGauge.getLayoutParams().width/2;
						int cy2 = m_selectedGauge.getLayoutParams().height/2;
						int gcx = x+cx2;
						int gcy = y+cy2;
						int edgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_NONE;
						if (gcx < 0)
						{
							x = 0 - cx2;
							edgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_LEFT;
						}
						else if (gcx > getLayoutParams().width)
						{
							x = getLayoutParams().width - cx2;
							edgeDirection = QuickGaugesConnector.MOVING_EDGE_DIRECTION_RIGHT;
						}
						// The vertical clamp works the same way but never triggers scrolling.
						if (gcy < 0)
							y = 0 - cy2;
						else if (gcy > getLayoutParams().height)
							y = getLayoutParams().height - cy2;
						
						m_selectedGauge.setTopLeft(x, y);
						handleMovingEdge(edgeDirection);
						requestLayout(); 

					}
					
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap on a gauge while not moving selects it, raises it and shows options. While
				// moving, lifting over empty space or another gauge ends the move; lifting over
				// the moving gauge itself keeps the move going.
				if (touchedGauge != null && !m_isGaugeMoving)
				{
					setSelectedGauge(touchedGauge);
					BringGaugeToFront(touchedGauge);
					m_connector.displayGaugeOptions();
				}
				else if (m_isGaugeMoving && (touchedGauge != m_selectedGauge))
				{
					if (m_selectedGauge != null)
						m_selectedGauge.setCoordinatesFromFrame();
					m_isGaugeMoving = false;
					setSelectedGauge(null);
					m_connector.gaugeMoveFinished();
				}
				break;
			}
			
			// Consumes every event so this view keeps receiving MOVE and UP events.
			return true;
		}};
	
	/**
	 * Keeps the list order in step with the z-order, so hit testing finds this gauge first.
	 */
	private void BringGaugeToFront(QuickGaugeView gauge)
	{
		gauge.bringToFront();
		m_gaugeList.remove(gauge);
		m_gaugeList.add(gauge);
	}
	
	/**
	 * The first edge event records the time. Every later edge event past the limit calls
	 * scrollGauge. Leaving the edge resets the timer to -1.
	 */
	private void handleMovingEdge(int direction)
	{
		if (direction == QuickGaugesConnector.MOVING_EDGE_DIRECTION_NONE)
		{
			m_movingEdgeMilliseconds = -1;
		}
		else
		{
			if (m_movingEdgeMilliseconds == -1)
			{
				m_movingEdgeMilliseconds = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - m_movingEdgeMilliseconds > MOVING_EDGE_TIME_LIMIT)
			{
				m_connector.scrollGauge(direction, m_selectedGauge);
			}
		}
	}
	
	/**
	 * Resizes to the new display size, then lets each gauge recompute.
	 */
	public void onConfigurationChanged()
	{
		Display display;
		display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		getLayoutParams().width = display.getWidth();
		getLayoutParams().height = display.getHeight();
	
		for (int i=0; i<m_gaugeList.size(); i++)
		{
			QuickGaugeView gauge = m_gaugeList.get(i);
			gauge.onConfigurationChanged();
		}
	}
	
	public void invalidateGauges()
	{
		for (int i=0; i<m_gaugeList.size(); i++)
		{
			QuickGaugeView gauge = m_gaugeList.get(i);
			gauge.invalidate();
		}
	}
	
	/**
	 * A null list renders every gauge, even mid-move. A handle list renders only the matching
	 * gauges and is skipped entirely while a gauge is being moved.
	 */
	public void render(int [] handles)
	{
		boolean renderAll = (handles == null);
		if (m_isGaugeMoving && !renderAll)
			return;
		
		for (int i=0; i<m_gaugeList.size(); i++)
		{
			QuickGaugeView gauge = m_gaugeList.get(i);
			boolean renderThis = false;
			if (handles != null)
			{
				for (int j=0; j<handles.length; j++)
				{
					if (gauge.getQuickObjectHandle() == handles[j])
					{
						renderThis = true;
						break;
					}
				}
			}
			else
			{
				renderThis = true;
			}
			
			if (renderThis)
				gauge.render();
		}	
	}
	
	/**
	 * Destroys every native handle but leaves the views in the list.
	 */
	public void destroyAllGaugeHandles()
	{
		for (int i=0; i<m_gaugeList.size(); i++)
		{
			QuickGaugeView gauge = m_gaugeList.get(i);
			gauge.destroyHandle();
		}
	}
}
