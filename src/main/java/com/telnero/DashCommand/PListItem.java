/*
 * Holds the data for one PListAdapter row. It has a type code that cannot change after
 * construction, plus public fields for up to six labels, a hint, a checked flag, an image
 * resource, bitmap or URL, and fields for a shared dash entry. Each constructor fills only the
 * fields its arguments cover and leaves the rest at their declared defaults of null, false or 0.
 * Which fields matter therefore depends on the type code the caller passes. Rows start enabled;
 * only the two-argument constructor disables a row, and only when the type is a header.
 */
package com.telnero.DashCommand;

import android.graphics.Bitmap;

public class PListItem{
	private int type;
	
	/**
	 * Package-private; sets only the type and leaves every label null.
	 */
	PListItem(int m_type){ 
		type = m_type;
	}
	
	public PListItem(int m_type, String str_label){	
		type = m_type;
		labelText = str_label; 
		// A header built through any other constructor stays enabled unless setEnabled(false) is
		// called.
		if(m_type==PListAdapter.ITEM_TYPE_HEADER)
			isEnabled = false;
	}

	public PListItem(int m_type, String str_label, int res){	
		type = m_type;
		labelText = str_label; 
		imageResource = res;
	}

	public PListItem(int m_type, String str_label, boolean bool_checked){	
		type = m_type; // what type is this PListItem?
		checked = bool_checked; 
		labelText = str_label; 
	}

	public PListItem(int m_type, String str_label, String str_label2){	
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
	}

	public PListItem(int m_type, String str_label, String str_label2, boolean bool_checked){	
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		checked = bool_checked; 
	}

	public PListItem(int m_type, String str_label, String str_label2, String str_hint){	
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		hint = str_hint; 
	}

	/**
	 * Downloads go to label3Text, views to label4Text, the date to long1 and the rating to float1.
	 */
	public PListItem(int m_type, String dash_title, long dash_date_millis, float dash_rating, String dash_size, String dash_downloads, String dash_views, String dash_thumbnail_url, String dash_author, String dash_skinset_name, int dash_file_id){	
		type = m_type;
		dashTitle = dash_title;
		long1 = dash_date_millis;
		float1 = dash_rating;
		dashSize = dash_size;
		label3Text = dash_downloads;
		label4Text = dash_views;
		imageUrl = dash_thumbnail_url;
		dashAuthor = dash_author;
		dashSkinsetName = dash_skinset_name;
		fileId = dash_file_id;
	}

	public PListItem(int m_type, String str_label, String str_label2, String str_label3, int res){
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		label3Text = str_label3; 
		imageResource = res;
	}

	public PListItem(int m_type, String str_label, String str_label2, String str_label3, String str_label4){
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		label3Text = str_label3; 
		label4Text = str_label4; 
	}

	public PListItem(int m_type, String str_label, String str_label2, String str_label3, String str_label4, int res){
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		label3Text = str_label3; 
		label4Text = str_label4; 
		imageResource = res;
	}

	public PListItem(int m_type, String str_label, String str_label2, String str_label3, String str_label4, String str_label5, String str_label6){
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		label3Text = str_label3; 
		label4Text = str_label4; 
		label5Text = str_label5; 
		label6Text = str_label6; 
	}

	public PListItem(int m_type, String str_label, String str_label2, String str_label3, String str_label4, boolean bool_checked){
		type = m_type;
		label2Text = str_label2; 
		labelText = str_label; 
		label3Text = str_label3; 
		label4Text = str_label4; 
		checked = bool_checked; 
	}
	
	public int getType(){
		return type;
	}
	
	public void setEnabled(boolean bEnabled){
		isEnabled = bEnabled;
	}
	
	/**
	 * Field initializers run before any constructor body, so these defaults never overwrite values
	 * the constructors assign, even though the fields are declared below them.
	 */
	public String labelText = null;
	public String label2Text = null;
	public String label3Text = null;
	public String label4Text = null;
	public String label5Text = null;
	public String label6Text = null;
	public String hint = null;
	public String dashTitle = null;
	public String dashSize = null;
	public String dashAuthor = null;
	public String dashSkinsetName = null;
	public boolean checked = false;
	/**
	 * No constructor sets image or id; callers assign them directly after construction.
	 */
	public Bitmap image = null;
	public String imageUrl = null;
	public int fileId = 0;
	public int imageResource = 0;
	public float float1 = 0;
	public long long1 = 0;
	public long id = 0;

	/**
	 * Public and also set through setEnabled, so either path changes the same flag.
	 */
	public boolean isEnabled = true;
}
