/*
 * Shows one gauge whose pixels come from native code, addressed by an integer handle that is
 * either created in the constructor or passed in. Size and center are kept as fractions of the
 * display's short and long sides. updateFrame turns them into pixel layout params and top-left
 * margins for the current orientation, and setCoordinatesFromFrame turns a dragged frame back into
 * fractions. render asks the native side to fill a pixel buffer sized to the layout params, and
 * onDraw copies that buffer to the canvas. Both hold the same lock, so drawing never overlaps a
 * refill or a reallocation.
 */
package com.telnero;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Single gauge view.
 * 
 * Notes: 
 * Container must be RelativeLayout.
 */
public class QuickGaugeView extends View
{
	/**
	 * Mirrors the left and top margins set by setTopLeft; setCoordinatesFromFrame and the
	 * container's hit test read it.
	 */
	Point m_topLeft = new Point(0,0); 	// Top-left pixel coordinates within container	
	/**
	 * Filled only on API levels below 11; on newer levels the direct buffer and bitmap pair below
	 * is used instead.
	 */
	int[] m_pixels = null; // Reallocated only on demand
	/**
	 * Holds 4 bytes per pixel, written by the native direct-render call and copied into
	 * m_bitmapDirectBuffer in onDraw.
	 */
	ByteBuffer m_pixelsDirectBuffer = null;
	Bitmap m_bitmapDirectBuffer = null;
	private int m_pQuickObjectHandle = 0;
	/**
	 * Size of the current buffers; render reallocates when the layout params no longer match
	 * these, and onDraw uses them as the stride and extent.
	 */
	private int m_renderedWidth = 0, m_renderedHeight = 0;
	private String m_relativeSize = "Custom"; // Small, medium, large, custom
	
	// Relative sizes are of the shortest side of the container. 
	private double m_sizeWidth = 0.49; 	// Set externally.
	private double m_sizeHeight = 0.49;	// Calculated from aspect ratio and m_sizeWidth.
	
	// Center point of gauge relative to container
	private double m_centerX = 0.5;
	private double m_centerY = 0.5;
	
	/**
	 * Read by onDraw, which tints the gauge while this is true.
	 */
	boolean m_isSelected = false;
	/**
	 * Guards the pixel buffers and rendered size shared by render and onDraw.
	 */
	private Object mutex1 = new Object();
	
	private Paint colorConvert = new Paint();
	// Swaps the red and blue channels; green and alpha map to themselves.
    private final float[] colorTransform =
        { 0,0,1,0,0,
          0,1,0,0,0,
          1,0,0,0,0, 
          0,0,0,1,0 };
    private final ColorMatrix colorMatrix = new ColorMatrix(colorTransform);
    private final ColorMatrixColorFilter colorFilter =
        new ColorMatrixColorFilter(colorMatrix);
	
	public QuickGaugeView(Context gaugeViewContext)
	{
		super(gaugeViewContext);
		commonInit();
		
		// Allocate a new gauge handle from native code.  Must be disposed of when destroying this object.
		m_pQuickObjectHandle = (Integer)MainActivity.JniCall(JniCallObject.METHOD_CREATE_QUICKGAUGE, null);
	}
	/**
	 * Wraps an existing native gauge, such as the copy made in duplicateSelectedGauge, instead of
	 * allocating a new one.
	 */
	public QuickGaugeView(Context gaugeViewContext, int handle)
	{
		super(gaugeViewContext);
		commonInit();
		m_pQuickObjectHandle = handle;
	}
	/**
	 * Zero-size params pinned to the parent's top-left corner, so position comes only from the
	 * margins set in setTopLeft and size only from updateFrame; setTopLeft's cast relies on these
	 * being RelativeLayout params.
	 */
	void commonInit()
	{
		RelativeLayout.LayoutParams gaugeLayoutParams = 
				new RelativeLayout.LayoutParams(0,0);
		gaugeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);	
		gaugeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);	
		setBackgroundColor(0x00000000);
		setLayoutParams(gaugeLayoutParams);
	}
	public double getSizeWidth()
	{
		return m_sizeWidth;
	}
	public double getCenterX()
	{
		return m_centerX;
	}
	public double getCenterY()
	{
		return m_centerY;
	}
	public int getQuickObjectHandle()
	{
		return m_pQuickObjectHandle;
	}
	public void setCenter(double x, double y)
	{
		m_centerX = x;
		m_centerY = y;
		updateFrame();
	}
	/**
	 * Sets width to the preset long side, then scales it down if the height, measured against the
	 * display's long side, would exceed the preset short side. E.g. Medium on a 1080x1920 display
	 * with aspect ratio 0.5 gives height 0.98, and 1080*0.98/1920 ≈ 0.551 > 0.32, so width becomes
	 * 0.49*0.32/0.551 - 0.01 ≈ 0.274. With aspect ratio 1 the check gives 0.276, which passes, so
	 * width stays 0.49. A null strSize throws from compareToIgnoreCase.
	 */
	public void setRelativeSize(String strSize)
	{		
		// Start from the preferred width, then shrink it if the resulting
		// height would exceed the preferred height.
		double preferredLongSide;
		double preferredShortSide;
		if (strSize.compareToIgnoreCase("Small") == 0)
		{
			preferredLongSide = 0.32f; 
			preferredShortSide = 0.24f;
			m_relativeSize = "Small";
		}
		else if (strSize.compareToIgnoreCase("Medium") == 0)
		{
			preferredLongSide = 0.49f;
			preferredShortSide = 0.32f;
			m_relativeSize = "Medium";
		}
		else if (strSize.compareToIgnoreCase("Large") == 0)
		{
			preferredLongSide = 0.99f;
			preferredShortSide = 0.99f;
			m_relativeSize = "Large";
		}
		else // "Custom" or invalid
		{
			m_relativeSize = "Custom";
			return; // Do not change the size dimensions.
		}
		double longSide = preferredLongSide;
		double remainder = getHeightFromAspectRatioWithWidth(preferredLongSide);
		double converted = getContainerShortLength() * remainder / getContainerLongLength();
		if (converted > preferredShortSide)
		{
			double ratio = preferredShortSide / converted;
			longSide = (longSide * ratio) - 0.01;
		}
		setSizeWidth(longSide);
	}	
	public String getRelativeSize()
	{
		return m_relativeSize;
	}
	/**
	 * Height is width divided by the native gauge's preferred aspect ratio, e.g. 0.49 / 2 = 0.245;
	 * a ratio of 0 is treated as square.
	 */
	private double getHeightFromAspectRatioWithWidth(double width)
	{
		Double aspectRatio = (Double)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PREFERRED_ASPECT_RATIO, new Object[]{m_pQuickObjectHandle});
		double height = (0.0 == aspectRatio) ? width : width / aspectRatio;
		return height;
	}
	/**
	 * Height is always recomputed from the aspect ratio, so the two sizes cannot drift apart.
	 */
	public void setSizeWidth(double width)
	{
		m_sizeWidth = width;
		m_sizeHeight = getHeightFromAspectRatioWithWidth(width);
		updateFrame();
	}	
	/**
	 * Uses the whole default display, not the parent, as the container, e.g. 1920 for 1080x1920 in
	 * either rotation.
	 */
	double getContainerLongLength()
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return (width >= height) ? width : height;		
	}
	double getContainerShortLength()
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return (width < height) ? width : height;
	}
	/**
	 * Inverse of updateFrame: turns the pixel center back into fractions in the orientation-0
	 * frame, so stored values do not depend on rotation. E.g. orientation 1 on a 1920x1080 display
	 * with pixel center (960, 270) gives m_centerX = 1 - 270/1080 = 0.75 and m_centerY = 960/1920
	 * = 0.5, and updateFrame maps these back to (960, 270). Other orientation values leave the
	 * center unchanged.
	 */
	public void setCoordinatesFromFrame()
	{
		int width = this.getLayoutParams().width;
		int height = this.getLayoutParams().height;
		double currentCenterX = m_topLeft.x + width / 2.;
		double currentCenterY = m_topLeft.y + height / 2.;
		int orientation = MainActivity.globalMainActivity.getOrientationFromRotation();		
		switch (orientation)
		{
		case 0:
			m_centerX = currentCenterX / getContainerShortLength();
			m_centerY = currentCenterY / getContainerLongLength();
			break;
		case 1:
			m_centerX = 1. - currentCenterY / getContainerShortLength();   
			m_centerY = currentCenterX / getContainerLongLength();
			break;
		case 2:
			m_centerX = 1. - currentCenterX / getContainerShortLength();
			m_centerY = 1. - currentCenterY / getContainerLongLength();
			break;
		case 3:
			m_centerX = currentCenterY / getContainerShortLength();
			m_centerY = 1. - currentCenterX / getContainerLongLength();
			break;
		default:
			break;
		}
	}
	/**
	 * Both sides scale with the display's short side. E.g. orientation 0, 1080x1920, size 0.49,
	 * center (0.5, 0.5): width = height = 529, center (540, 960), top-left (276, 696).
	 */
	public void updateFrame()
	{		
		int newWidth = (int)(m_sizeWidth * getContainerShortLength());
		int newHeight = (int)(m_sizeHeight * getContainerShortLength());		
		this.getLayoutParams().width = newWidth;
		this.getLayoutParams().height = newHeight;		
		int orientation = MainActivity.globalMainActivity.getOrientationFromRotation();
		double newCenterX = 0, newCenterY = 0;
		// Need to adjust based on orientation and which is the longer/shorter side
		switch (orientation)
		{
		case 0:
			newCenterX = m_centerX * getContainerShortLength();
			newCenterY = m_centerY * getContainerLongLength();
			break;
		case 1:
			newCenterY = (1. - m_centerX) * getContainerShortLength();
			newCenterX = m_centerY * getContainerLongLength();
			break;
		case 2:
			newCenterX = (1. - m_centerX) * getContainerShortLength();
			newCenterY = (1. - m_centerY) * getContainerLongLength();
			break;
		case 3:
			newCenterY = m_centerX * getContainerShortLength();
			newCenterX = (1. - m_centerY) * getContainerLongLength();
			break;
		default:
			break;
		}
		int newLeft = (int)newCenterX - newWidth / 2;
		int newTop = (int)newCenterY - newHeight / 2;
		this.setTopLeft(newLeft, newTop);
		// The layout params were edited in place, so a layout pass is needed before the new size
		// and margins take effect.
		requestLayout();
		invalidate();
	}
	public void onConfigurationChanged()
	{		
		updateFrame();
	}
	/**
	 * Runs the disposal through the render thread rather than directly; m_pQuickObjectHandle keeps
	 * its value afterwards.
	 */
	public void destroyHandle()
	{
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DESTROY_QUICKGAUGE, new Object[]{m_pQuickObjectHandle});
	}
	public void setIsSelected(boolean isSelected)
	{
		m_isSelected = isSelected;
	}
	public boolean getIsSelected()
	{
		return m_isSelected;
	}
	public Point getTopLeft()
	{
		return m_topLeft;
	}
	/**
	 * Only edits the margins; callers request layout themselves.
	 */
	public void setTopLeft(int left, int top)
	{
		m_topLeft.set(left, top);
		RelativeLayout.LayoutParams gaugeLayoutParams = 
				(RelativeLayout.LayoutParams)this.getLayoutParams();
		gaugeLayoutParams.setMargins(left, top, 0, 0);
	}
	/**
	 * Ignores the parent's measure specs, so the view is always exactly the size updateFrame last
	 * set.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getLayoutParams().width, getLayoutParams().height);
	}
	private boolean isAllocatedPixelBuffer()
	{
		return (null != m_pixels || null != m_pixelsDirectBuffer);
	}
	/**
	 * Below API 11 an int array is allocated, one int per pixel; on OutOfMemoryError it stays
	 * null, so render draws nothing and retries the allocation, log and dialog on its next call.
	 * Otherwise a direct buffer of width*height*4 bytes (1,119,364 for 529x529) is paired with a
	 * bitmap of the same size.
	 */
	private void allocatePixelBuffer(int currWidth, int currHeight)
	{
		if (Build.VERSION.SDK_INT < 11)
		{
			try 
			{
				m_pixels = new int[currWidth * currHeight];	
			}
			catch (OutOfMemoryError e) 
			{
				m_pixels = null;
				MainActivity.JniCall(JniCallObject.METHOD_LOG_INFO_STRING,
				        new Object[] {"Error allocating pixel buffer for gauges (" + currWidth + ")(" + currHeight + "): " + e.getMessage()});
				new AlertDialog.Builder(MainActivity.currentActivity)
				.setMessage("Out of memory.")
				.setPositiveButton("OK", 
						null)						
				.setTitle("Error!")
				.setCancelable(true)
				.show();
			}
		}
		else
		{
			m_pixelsDirectBuffer = ByteBuffer.allocateDirect(currWidth * currHeight * 4);
			m_bitmapDirectBuffer = Bitmap.createBitmap(currWidth, currHeight, Bitmap.Config.ARGB_8888);
		}
	}
	private void deallocatePixelBuffer()
	{
		m_pixels = null;
		m_pixelsDirectBuffer = null;
		m_bitmapDirectBuffer = null;
		System.gc();
	}
	/**
	 * Skips views not yet laid out, but sizes the buffer from the layout params rather than
	 * getWidth, so it matches the size updateFrame requested even before the next layout pass.
	 */
	public void render() 
	{
		synchronized (mutex1)
		{
			if (0 == getWidth() || 0 == getHeight())
			{
				return;
			}			
			int renderWidth = getLayoutParams().width;
			int renderHeight = getLayoutParams().height;			
			// Reallocate pixel buffer.
			if (!isAllocatedPixelBuffer() ||
					renderWidth != m_renderedWidth ||
					renderHeight != m_renderedHeight)
			{
				// Stored before allocating so onDraw's stride always matches the buffer it reads.
				m_renderedWidth = renderWidth;
				m_renderedHeight = renderHeight;
				allocatePixelBuffer(m_renderedWidth, m_renderedHeight);
			}
			if (null != m_pixels)
			{
				MainActivity.JniCall(JniCallObject.METHOD_RENDER_QUICKGAUGE, 
					new Object[] {m_pQuickObjectHandle, m_pixels, m_renderedWidth, m_renderedHeight});
			}
			else if (null != m_pixelsDirectBuffer)
			{
				MainActivity.JniCall(JniCallObject.METHOD_RENDER_QUICKGAUGE_DIRECT, 
						new Object[] {m_pQuickObjectHandle, m_pixelsDirectBuffer, 
						m_renderedWidth, m_renderedHeight});
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		synchronized (mutex1)
		{
			if (null != m_pixels)
			{
				// Draw from the int pixel array (older API levels).
				canvas.drawBitmap(m_pixels, 0, m_renderedWidth, 0, 0, m_renderedWidth, m_renderedHeight, true, null);			
			}
			else if (null != m_pixelsDirectBuffer)
			{
		        ((Buffer)m_pixelsDirectBuffer).rewind(); //copy the buffer into a bitmap
		        // copyPixelsFromBuffer reads from the buffer's position and advances it, so the
		        // rewind above is needed for every draw after the first.
		        m_bitmapDirectBuffer.copyPixelsFromBuffer(m_pixelsDirectBuffer);
		    
			    // Swaps red and blue while drawing to reconcile the native byte order with the
			    // bitmap's; the int-array path draws without this filter.
			    colorConvert.setColorFilter(colorFilter);
			    
		        // Flip red and blue
		        canvas.drawBitmap(m_bitmapDirectBuffer, 0, 0, colorConvert);
			}
		}
		// Drawn outside the lock, as a translucent red layer over the gauge.
		if (this.m_isSelected)
		{
			canvas.drawARGB(50, 255, 0, 0);
		}
	}
}
