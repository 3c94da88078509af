package com.telnero.DashCommand;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

//=========================================================================================
// Handles a grid of colors for use within the color picker activity. Each item in the grid
// contains a separate solid color determined by the 'colorList' list declared below.
//=========================================================================================
public class ColorPickerAdapter extends BaseAdapter {
   private Context context;
   private GridView m_gridView = null;
   private List<Integer> colorList =  new ArrayList<Integer>();

   /**
    * Used only to compute square widths in getView, with m_separatorSize pixels allowed per
    * column.
    */
   private final int m_numColumns = 8;
   private final int m_separatorSize = 4;
      
 //-----------------------------------------------------------------------------------------
 // ColorPickerAdapter()
 //
 // Takes the grid view the colors are shown in, the active context used to create the
 // color views, and an optional list of allowed colors (hex RGB strings) that replaces
 // the default colors.
 //-----------------------------------------------------------------------------------------
 public ColorPickerAdapter(GridView gridView, Context c, String [] allowedColors)
 {
     context = c;
     m_gridView = gridView;
     
     //------------------------------------------------------------------------------------
     // 'colors' contains the 16 default colors for the color picker grid
     //------------------------------------------------------------------------------------
     String colors[] = {"FFFFFF", "C0C0C0", "808080", "000000",
    		 "FF0000", "800000", "FFFF00", "FF8000", "00FF00", "008000", "00FFFF", "008080", "0000FF", "000080", "FF00FF", "800080"};
     
     colorList = new ArrayList<Integer>();

     if (allowedColors != null)
     {
    	 // Allowed colors replace the defaults entirely. Each entry is hex without '#'; six digits
    	 // give an opaque color. Anything Color.parseColor rejects throws IllegalArgumentException
    	 // here.
    	 colors = allowedColors;
     }

     for(int i = 0; i < colors.length; i++)
    	 colorList.add(Color.parseColor("#" + colors[i]));
 }

	
 //-----------------------------------------------------------------------------------------
 // This method is called to return the view for a color square
 //-----------------------------------------------------------------------------------------
 @Override
 public View getView(int position, View convertView, ViewGroup parent)
 {        
     ImageView imageView = new ImageView(context);
     
	 // For example, a 400 px wide grid gives (400 - 4*8) / 8 = 46 px squares, each 50 px tall.
	 // Before layout getWidth() is 0, and the width comes out as -4.
	 int imageWidth = (m_gridView.getWidth() - (m_separatorSize * (m_numColumns))) / m_numColumns;     
	 imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, 50));
        
     imageView.setBackgroundColor(colorList.get(position));
     imageView.setId(position);
        
     return imageView;
 }

	 @Override
	 public int getCount()
	 {
		 return colorList.size();
	 }

	 public int getItemColor(int position)
	 {
		 return colorList.get(position);
	 }

	 @Override
	 public Object getItem(int position)
	 {
		 // Items are not exposed as objects or ids. Callers use getItemColor with the position
		 // instead.
		 return null;
	 }

	 @Override
	 public long getItemId(int position)
	 {
		 return 0;
	 }
 }
