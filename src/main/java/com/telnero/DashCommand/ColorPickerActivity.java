package com.telnero.DashCommand;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

//========================================================================================
// Displays color picker activity. The user is presented with a grid of preselected colors to
// choose from and can edit the current RGB color settings directly through either the edit
// controls or seek bars.
//========================================================================================
public class ColorPickerActivity extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener,
SeekBar.OnSeekBarChangeListener, TextWatcher
{
	ColorPickerAdapter m_adapter = null;
	/**
	 * Packed ARGB value, in the same form that is returned under "selectedColor" when OK is
	 * pressed.
	 */
	int m_selectedColor = 0;
	
	//----------------------------------------------------------------------------------------
	// Following is used in some cases if we need to disable some of the onChange callbacks for
	// some of the controls.
	//----------------------------------------------------------------------------------------
	private boolean m_disableListeners = false;
	/**
	 * While this is set, setSelectedColor leaves the edit texts alone, so the field being typed in
	 * is not rewritten under the cursor. For example, a cleared field parses as 0 and would
	 * otherwise turn into "0" at once.
	 */
	private boolean m_readingEditText = false;	// Set true if we're reading new RGB values from edit text controls

	//----------------------------------------------------------------------------------------
	// Contains the string representation of the 'allowed colors' passed to us in the 'extra'.
	// If allowed colors are passed, the edit controls and seek bars are disabled, and just
	// the selected colors are used.
	//----------------------------------------------------------------------------------------
	private String [] m_allowedColors = null;
	
	//----------------------------------------------------------------------------------------
	// Standard initialization stuff
	//----------------------------------------------------------------------------------------
    @Override
   	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        // This must come before setSelectedColor below, which looks up the preview, edit text and
        // seek bar views.
        setContentView(R.layout.color_picker);
        
        //-----------------------------------------------------------------------------------
        // See if we got an initial color passed to us in the 'extras'
        //-----------------------------------------------------------------------------------
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// A missing key reads as 0, which is fully transparent black. No listeners are
			// registered yet, so filling the controls here triggers no callbacks.
			setSelectedColor(extras.getInt("selectedColor"));
			
			//-------------------------------------------------------------------------------
			// Finally, see if we got a list of allowed colors
			//-------------------------------------------------------------------------------
			if(extras.containsKey("allowedColors"))
			{
				// Read before the adapter is built, because the adapter takes this list.
				m_allowedColors = extras.getStringArray("allowedColors");
			}
		}
				
		//--------------------------------------------------------------------------------
		// Create the color picker grid control -- the color picker adapter created draws
		// the different colors to the squares in the grid.
		//--------------------------------------------------------------------------------
        GridView gridview = (GridView)findViewById(R.id.grid_colors);
        m_adapter = new ColorPickerAdapter(gridview, this, m_allowedColors);
        gridview.setAdapter(m_adapter);
        gridview.setOnItemClickListener(this);
        
        ((Button)findViewById(R.id.button_ok)).setOnClickListener(this);
        ((Button)findViewById(R.id.button_cancel)).setOnClickListener(this);
        
        //--------------------------------------------------------------------------------
        // Get the various controls we need to control / access
        //--------------------------------------------------------------------------------
        EditText redEditText = (EditText)findViewById(R.id.edittext_red);
        EditText greenEditText = (EditText)findViewById(R.id.edittext_green);
        EditText blueEditText = (EditText)findViewById(R.id.edittext_blue);
        
        SeekBar redSeekBar = (SeekBar)findViewById(R.id.seekbar_red);
        SeekBar greenSeekBar = (SeekBar)findViewById(R.id.seekbar_green);
        SeekBar blueSeekBar  = (SeekBar)findViewById(R.id.seekbar_blue);
        
        //--------------------------------------------------------------------------------
        // Add ourselves as the OnChange() handlers for the different controls...
        //--------------------------------------------------------------------------------
        redEditText.addTextChangedListener(this);
        greenEditText.addTextChangedListener(this);
        blueEditText.addTextChangedListener(this);

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        
        
        
        //--------------------------------------------------------------------------------
        // Disable the RGB controls if we're restricting the set of colors possible
        //--------------------------------------------------------------------------------
        if(m_allowedColors != null)
        {
        	// Only the manual controls are disabled. The grid still offers the allowed colors, and
        	// the initial color from the extra is kept even if it is not among them.
        	redEditText.setEnabled(false);
        	greenEditText.setEnabled(false);
        	blueEditText.setEnabled(false);
         	
        	redSeekBar.setEnabled(false);
        	greenSeekBar.setEnabled(false);
        	blueSeekBar.setEnabled(false);
        }
    }
    
    
    //----------------------------------------------------------------------------------------
    // Mapped to back button; ignore this callback so the user can't exit this activity via
    // the back button.
    //----------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
    }
    
    
    //----------------------------------------------------------------------------------------
    // Override onResume() so that we don't get the (very annoying) keyboard popping open every
    // time we open this dialog.
    //----------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
    	super.onResume();
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    
    //----------------------------------------------------------------------------------------
    // readEditTextColor()
    //
    // Read the edit text controls to update the selected color
    //----------------------------------------------------------------------------------------
    private void readEditTextColor()
    {
        EditText redEditText = (EditText)findViewById(R.id.edittext_red);
        EditText greenEditText = (EditText)findViewById(R.id.edittext_green);
        EditText blueEditText = (EditText)findViewById(R.id.edittext_blue);
        
    	// A field that is empty or not a whole number leaves its component at 0.
    	int r = 0, g = 0, b = 0;
    	
    	//------------------------------------------------------------------------------------
    	// Parse red RGB component
    	//------------------------------------------------------------------------------------
    	try
    	{
    		r = Integer.valueOf(redEditText.getText().toString());
    	}
    	catch(NumberFormatException e)
    	{
    	}
    	
    	//------------------------------------------------------------------------------------
    	// Parse green RGB component
    	//------------------------------------------------------------------------------------
    	try
    	{
    		g = Integer.valueOf(greenEditText.getText().toString());
    	}
    	catch(NumberFormatException e)
    	{
    	}
    	
    	//------------------------------------------------------------------------------------
    	// Parse blue RGB component
    	//------------------------------------------------------------------------------------
    	try
    	{
    		b = Integer.valueOf(blueEditText.getText().toString());
    	}
    	catch(NumberFormatException e)
    	{
    	}
    	
    	//------------------------------------------------------------------------------------
    	// Set the updated color
    	//------------------------------------------------------------------------------------
		setSelectedColor(255, Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
    }
    
    
    //----------------------------------------------------------------------------------------
    // readSeekBarColor()
    //
    // Read the seek bars to update the selected color
    //----------------------------------------------------------------------------------------
    private void readSeekBarColor()
    {
        SeekBar redSeekBar = (SeekBar)findViewById(R.id.seekbar_red);
        SeekBar greenSeekBar = (SeekBar)findViewById(R.id.seekbar_green);
        SeekBar blueSeekBar  = (SeekBar)findViewById(R.id.seekbar_blue);

		// Manual edits always force full opacity, dropping any alpha that came in with the initial
		// color.
		setSelectedColor(255, redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
    }
    

    //----------------------------------------------------------------------------------------
    // setSelectedColor()
    //
    // Set the currently selected color, and update the edittext and seekbar controls as
    // necessary.
    //----------------------------------------------------------------------------------------
    private void setSelectedColor(int colorA, int colorR, int colorG, int colorB)
    {
		// Each component must lie in 0-255, or it spills into the neighbouring byte. With alpha
		// 255 the product 0xFF000000 overflows int to -16777216, which is still the wanted bit
		// pattern. For example, (255, 16, 32, 48) gives 0xFF102030.
		setSelectedColor(colorA * 0x1000000 + colorR * 0x10000 + colorG * 256 + colorB);
    }
    
    
    //----------------------------------------------------------------------------------------
    // setSelectedColor(int)
    //
    // Set the currently selected color, and update the edittext and seekbar controls as
    // necessary.
    //----------------------------------------------------------------------------------------
    private void setSelectedColor(int color)
    {
    	// setText and setProgress below fire onTextChanged and onProgressChanged. This flag stops
    	// those handlers from reading the controls back and re-entering here mid-update.
    	m_disableListeners = true;

    	m_selectedColor = color;
        ImageView selectedColorImage = (ImageView)findViewById(R.id.image_selected_color);
        selectedColorImage.setBackgroundColor(m_selectedColor);

        // Skipped when the change came from typing. The seek bars are still moved to match.
        if(m_readingEditText == false)
        {
	        ((EditText)findViewById(R.id.edittext_red)).setText("" + Color.red(m_selectedColor));
	        ((EditText)findViewById(R.id.edittext_green)).setText("" + Color.green(m_selectedColor));
	        ((EditText)findViewById(R.id.edittext_blue)).setText("" + Color.blue(m_selectedColor));
        }
        
        ((SeekBar)findViewById(R.id.seekbar_red)).setProgress(Color.red(m_selectedColor));
        ((SeekBar)findViewById(R.id.seekbar_green)).setProgress(Color.green(m_selectedColor));
        ((SeekBar)findViewById(R.id.seekbar_blue)).setProgress(Color.blue(m_selectedColor));
    	
    	m_disableListeners = false;
    }
    
    
    //========================================================================================
    // onItem*() methods
    //
    // Handle user interaction in this activity
    //========================================================================================
    @Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int buttonID, long id)
	{
		// Grid positions index the adapter's color list, so they follow the order of the default
		// or allowed colors.
		setSelectedColor(m_adapter.getItemColor(buttonID));
        ImageView selectedColorImage = (ImageView)findViewById(R.id.image_selected_color);
        selectedColorImage.setBackgroundColor(m_selectedColor);
	}


	@Override
	public void onClick(View view)
	{
		// Back is ignored, so these two buttons are the only way out. Cancel returns no extras; OK
		// returns the packed color under "selectedColor".
		if(view.getId() == R.id.button_cancel)
		{
			this.setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		else if(view.getId() == R.id.button_ok)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("selectedColor", m_selectedColor);

			setResult(RESULT_OK, returnIntent);
			finish();
		}
		
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Runs for user drags as well. Programmatic setProgress calls are filtered by the flag,
		// not by fromUser.
		if(m_disableListeners == false)
			readSeekBarColor();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}


	@Override
	public void afterTextChanged(Editable editable)
	{
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(m_disableListeners == false)
		{
			m_readingEditText = true;
			readEditTextColor();
			m_readingEditText = false;
		}
	}
}
