/*
 * Two-row settings screen for the theme color. A checkbox row turns use of the theme color on or
 * off, and a color row opens ColorPickerActivity. Every change is written through
 * MainActivity.JniCall, and layout then reads both values back, so the rows always show the stored
 * values rather than a local copy. Row taps and checkbox toggles both go through setUsePid.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SettingsThemeColorActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	private PListAdapter m_adapter = null;
	
    private final int ID_USE = 1;
    /**
     * ID_COLOR is also the request code for the color picker, so onActivityResult matches on it.
     */
    private final int ID_COLOR = 2;
    
	/**
	 * Cached copy of the stored flag, refreshed by every layout. onItemClick flips it.
	 */
	private boolean m_use = true;
	
    private Boolean JniGetUsingColor(){
		return (Boolean)MainActivity.JniCall(JniCallObject.METHOD_THEME_GET_USING, null);
	}
	private Integer JniGetColor(){
		return (Integer)MainActivity.JniCall(JniCallObject.METHOD_THEME_GET_COLOR,null);
	}
	private void JniSetUsingColor(boolean use){
		MainActivity.JniCall(JniCallObject.METHOD_THEME_SET_USING, new Object[]{use});
	}
	private void JniSetColor(int rgb){
		MainActivity.JniCall(JniCallObject.METHOD_THEME_SET_COLOR, new Object[] {rgb});
	}
	
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        m_use = JniGetUsingColor();
        ListView list = new ListView(this);
        m_adapter = new PListAdapter(this);
        m_adapter.SetOnCheckedChangeListener(this);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(this);

        if (MainActivity.USE_CARBON_BACKGROUND) {
            list.setBackgroundResource(R.drawable.background_portrait_carbon);
        }
        
        layout();
        
        setContentView(list);
    }
    
    private void layout(){
        m_adapter.Clear();
        
        m_use = JniGetUsingColor();

        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable theme color", m_use), ID_USE);
        
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTCOLOR, "Color", JniGetColor().intValue()), ID_COLOR);
        
        m_adapter.notifyDataSetChanged();
    }
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the checkbox row flips the cached flag. The color row sends the current stored
		// color as "selectedColor" so that the picker opens on it.
		if (id == ID_USE) 
			setUsePid(!m_use);
		else if (id == ID_COLOR)
			startActivityForResult(new Intent(SettingsThemeColorActivity.this, ColorPickerActivity.class)
				.putExtra("selectedColor",JniGetColor()), (int)id);
	}
    protected Dialog onCreateDialog(int id) {
    	return super.onCreateDialog(id);
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
    	case ID_COLOR:
    		// A cancelled picker leaves the color unchanged, but the list is still rebuilt. A
    		// result without the extra stores 0.
    		if (resultCode == RESULT_OK)
    			JniSetColor(data.getIntExtra("selectedColor", 0));
    		layout();
    		break;
    	}
    }

	/**
	 * Stores the new flag and rebuilds the rows, so the checkbox shows the stored state.
	 */
	private void setUsePid(boolean use){
		if (use)
			m_use = true;
		else
			m_use = false;
	    JniSetUsingColor(m_use);
		layout();
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// A checkbox toggle takes the same path as a row tap, with the new state given directly.
		setUsePid(isChecked);
	}

}
