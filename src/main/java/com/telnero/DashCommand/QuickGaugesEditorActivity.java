/*
 * Edits one native quick gauge, identified by the handle passed in the launching intent, through
 * MainActivity.JniCall. layout() reads every property from native code and rebuilds a sectioned
 * list. Tapping a row either opens the size dialog or starts a sub-editor whose request code
 * equals the row id. onActivityResult then writes the returned value to the gauge through the
 * matching setter and rebuilds the list. Size is the exception: it is kept only in
 * m_gaugeRelativeSize and m_gaugeSizeWidth and leaves this screen through the result intent built
 * in save().
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class QuickGaugesEditorActivity extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Rebuilt from scratch by each layout() call. The ids passed to addItemWithId are the ids that
     * onItemClick dispatches on, so the row ids and the click branches must stay in step.
     */
    PListAdapter m_adapter;


    /**
     * Each row id is also the request code for startActivityForResult, and onActivityResult
     * branches on the same constants, so every id must be distinct from every other id and from
     * every id range below.
     */
    private static final int ID_STYLE=1;
    private static final int ID_TYPE=2;
    /**
     * PID row i gets id ID_PID + i, so PID indices 0 through 16 map to ids 3 through 19.
     * onItemClick recovers the index as id - ID_PID, so for example id 5 gives index 2.
     */
    private static final int ID_PID=3;
    private static final int ID_LAST_PID=19;
    private static final int ID_SIZE=20;
    private static final int ID_LABEL=21;
    private static final int ID_LOW_LIMIT=22;
    private static final int ID_HIGH_LIMIT=23;
    private static final int ID_MULTIPLIER=24;
    private static final int ID_LOW_WARNING=25;
    private static final int ID_HIGH_WARNING=26;
    private static final int ID_WARNING_DISPLAY_TYPE=27;
    private static final int ID_LOW_ALERT=28;
    private static final int ID_HIGH_ALERT=29;
    private static final int ID_ALERT_DISPLAY_TYPE=30;
    /**
     * LormeRix gauge type ids at or above this value also show Low Limit, High Limit and
     * Multiplier rows.
     */
    private static final int ID_LORMERIX_START_TYPE_CUSTOM=50;
    /**
     * Color row i gets id ID_COLOR + i. Clicks and results accept ids from 100 up to but not
     * including 199 and subtract ID_COLOR to get the color index, so the third color (i = 2) is id
     * 102 and index 2.
     */
    private static final int ID_COLOR=100;
    private static final int ID_LAST_COLOR=199;
    /**
     * Opaque handle passed as the first argument to every native quick gauge call on this screen.
     * It stays 0 when the intent has no extras.
     */
    private int m_gaugeHandle;
    /**
     * Decides whether the Save/Cancel footer is shown and whether Back saves.
     */
    private boolean m_isNewGauge=false;
    /**
     * Managed dialog id used with showDialog, onCreateDialog and removeDialog.
     */
    private static final int DIALOG_SIZE = 1;
    /**
     * Holds "Small", "Medium", "Large", "Custom", or whatever string the caller passed. A missing
     * value becomes "Custom" in onCreate. When it is "Custom", the Size row shows m_gaugeSizeWidth
     * as a percentage.
     */
    private String m_gaugeRelativeSize;
    /**
     * Codes exchanged with native code for the warning and alert display. getDisplayTypeString and
     * getDisplayTypeValue convert them to and from the three strings below.
     */
    private static final int DISPLAY_TYPE_SOLID = 1;
    private static final int DISPLAY_TYPE_SLOW_FLASH = 2;
    private static final int DISPLAY_TYPE_FAST_FLASH = 3;
    private static final String DISPLAY_TYPE_SOLID_STRING = "Solid";
    private static final String DISPLAY_TYPE_SLOW_FLASH_STRING = "Slow Flash";
    private static final String DISPLAY_TYPE_FAST_FLASH_STRING = "Fast Flash";
    /**
     * Gauge width as a fraction of the screen, shown as a rounded percentage. The custom size
     * dialog only stores values from 0.01 to 1.0.
     */
    private Double m_gaugeSizeWidth;



    /**
     * Reads the gauge identity and size from the extras and wires up the list and footer. Rows are
     * filled later, by layout() in onResume.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            m_gaugeHandle = extras.getInt("gaugeHandle");
            m_gaugeRelativeSize = extras.getString("gaugeRelativeSize");
            // Bundle.getDouble returns 0.0 when the key is absent, so a missing size appears as
            // "0%" under Custom.
            m_gaugeSizeWidth = extras.getDouble("gaugeSize");
            m_isNewGauge = extras.getBoolean("isNewGauge",false);
        }

        // With the "Custom" default, the Size row falls back to the percentage display.
        if(m_gaugeRelativeSize==null){
            m_gaugeRelativeSize ="Custom";
        }

        setContentView(R.layout.list_with_two_button_footer);
        ListView listView = (ListView) this.findViewById(R.id.list);
        m_adapter = new PListAdapter(this);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(this);

        // New gauges get explicit Save (button 1) and Cancel (button 2). Existing gauges hide the
        // footer and rely on Back, which calls save().
        if (m_isNewGauge) {
            Button button2 = (Button) this.findViewById(R.id.footer_button2);
            button2.setText(R.string.cancel);
            button2.setOnClickListener(this);

            Button button1 = (Button) this.findViewById(R.id.footer_button1);
            button1.setText(R.string.save);
            button1.setOnClickListener(this);
        }
        else{
            LinearLayout footer = (LinearLayout) this.findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
        }

        if (MainActivity.USE_CARBON_BACKGROUND) {
            listView.setBackgroundResource(R.drawable.background_portrait_carbon);
        }
    }


    /**
     * Rebuilds the list every time the screen returns to the foreground, so it always reflects the
     * current native state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        layout();
    }


    /**
     * Clears the adapter and re-adds every section in a fixed order: Style and Type, PID, Size,
     * Label, Ranges, Color. Each value is read fresh from native code, and notifyDataSetChanged
     * runs once at the end.
     */
    private void layout() {
        m_adapter.Clear();

        String gaugeStyleName = getGaugeStyleName();
        String gaugeTypeName = getGaugeTypeName();

        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Style and Type"));
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Style",gaugeStyleName), ID_STYLE);
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Type",gaugeTypeName), ID_TYPE);


        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "PID"));
        // The native PID count sets the number of PID rows. Each row's title is the PID name, and
        // its sublabel is the PID followed by the units.
        Integer countInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_NUMBER_OF_PIDS, new Object[]{m_gaugeHandle});
        for (int i = 0; i < countInt; i++) {
            String name = (String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_NAME, new Object[]{m_gaugeHandle, i});
            String type = (String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID, new Object[]{m_gaugeHandle, i});
            String units = (String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_UNITS, new Object[]{m_gaugeHandle,i});
            // Units such as "rpm" become " (rpm)" and are appended to the PID. Empty units leave
            // the PID alone as the sublabel.
            if(!units.equalsIgnoreCase("")) units = " ("+units+")";
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, name, type+units), i+ID_PID);
        }


        String label;

        // Custom size shows the rounded percentage: 0.345 becomes Math.round(34.5) = 35, giving
        // "35%". Named sizes show the name itself.
        if(m_gaugeRelativeSize.equals("Custom")){
            int percent = (int)Math.round(m_gaugeSizeWidth*100);
            label=percent+"%";
        }else{
            label=m_gaugeRelativeSize;
        }

        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Size"));
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Size", label), ID_SIZE);


        label = (String)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LABEL,new Object[]{m_gaugeHandle});
        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Label"));
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Label",  label), ID_LABEL);


        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Ranges"));
        Double low;
        Double high;
        Double multiplier;
        Double warningLow;
        Double warningHigh;
        Integer warningDisplayType;
        Double alertLow;
        Double alertHigh;
        Integer alertDisplayType;
        // LormeRix gauges show warning and alert thresholds with display types. Their limits and
        // multiplier appear only for custom type ids. Other gauges show limits, multiplier and
        // warnings but no alert rows.
        if(getIsLormeRixGauge()) {
            warningLow = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_WARNING,new Object[]{m_gaugeHandle});
            warningHigh = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_WARNING,new Object[]{m_gaugeHandle});
            warningDisplayType = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_WARNING_DISPLAY_TYPE,new Object[]{m_gaugeHandle});
            alertLow = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_ALERT,new Object[]{m_gaugeHandle});
            alertHigh = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_ALERT,new Object[]{m_gaugeHandle});
            alertDisplayType = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_ALERT_DISPLAY_TYPE,new Object[]{m_gaugeHandle});

            // Concatenating with "" turns each Double into text, so for example 100 appears as
            // "100.0".
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Low Warning",  warningLow+""), ID_LOW_WARNING);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "High Warning",  warningHigh+""), ID_HIGH_WARNING);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Warning Display",  getDisplayTypeString(warningDisplayType)+""), ID_WARNING_DISPLAY_TYPE);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Low Alert",  alertLow+""), ID_LOW_ALERT);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "High Alert",  alertHigh+""), ID_HIGH_ALERT);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Alert Display",  getDisplayTypeString(alertDisplayType)+""), ID_ALERT_DISPLAY_TYPE);


            Integer lormerixTypeInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE, new Object[]{m_gaugeHandle});
            Object[] quickGaugesGetGaugeTypeObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_TYPE_LIST, new Object[]{lormerixTypeInt});
            Integer gaugeTypeIdInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_TYPE, new Object[]{m_gaugeHandle});
            // The type id decides whether limit rows appear: type id 50 or above adds Low Limit,
            // High Limit and Multiplier, while 49 or below shows only the warning and alert rows.
            if (gaugeTypeIdInt>=ID_LORMERIX_START_TYPE_CUSTOM) {
                low = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_LIMIT, new Object[]{m_gaugeHandle});
                high = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_LIMIT, new Object[]{m_gaugeHandle});
                multiplier = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_MULTIPLIER, new Object[]{m_gaugeHandle});
                m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Low Limit",  low+""), ID_LOW_LIMIT);
                m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "High Limit",  high+""), ID_HIGH_LIMIT);
                m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Multiplier",  multiplier+""), ID_MULTIPLIER);
            }
        }
        else {
            low = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_LIMIT, new Object[]{m_gaugeHandle});
            high = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_LIMIT, new Object[]{m_gaugeHandle});
            multiplier = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_MULTIPLIER, new Object[]{m_gaugeHandle});
            warningLow = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_WARNING, new Object[]{m_gaugeHandle});
            warningHigh = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_WARNING, new Object[]{m_gaugeHandle});

            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Low Limit",  low+""), ID_LOW_LIMIT);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "High Limit",  high+""), ID_HIGH_LIMIT);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Multiplier",  multiplier+""), ID_MULTIPLIER);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Low Warning",  warningLow+""), ID_LOW_WARNING);
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "High Warning",  warningHigh+""), ID_HIGH_WARNING);
        }

        // Color rows come from a native count. Each row shows the color's name with the color
        // value in the right-hand swatch.
        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Color"));
        Integer colorCount = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_NUMBER_OF_COLORS, new Object[]{m_gaugeHandle});
        for(int i = 0 ; i<colorCount;i++) {
            String title = (String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_COLOR_NAME, new Object[]{m_gaugeHandle,i});
            Integer color = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_COLOR, new Object[]{m_gaugeHandle,i});
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTCOLOR, title,color),i+ID_COLOR);
        }

        m_adapter.notifyDataSetChanged();
     }

    /**
     * The order of this array defines the index that the selection list returns. onActivityResult
     * maps that index back through the same array, so index 1 means "Slow Flash", which is code 2.
     */
    String[] getStringValuesForDisplayType() {
		String[] strings={
				DISPLAY_TYPE_SOLID_STRING,
				DISPLAY_TYPE_SLOW_FLASH_STRING,
				DISPLAY_TYPE_FAST_FLASH_STRING
        };
        return strings;
    }


    /**
     * Reverse of getDisplayTypeString. Any string other than the two flash names, including an
     * unknown one, yields DISPLAY_TYPE_SOLID. name must be non-null because equals is called on
     * it.
     */
    int getDisplayTypeValue(String name){
        int d;
        if(name.equals(DISPLAY_TYPE_SLOW_FLASH_STRING)){
            d = DISPLAY_TYPE_SLOW_FLASH;
        }
        else if(name.equals(DISPLAY_TYPE_FAST_FLASH_STRING)){
            d = DISPLAY_TYPE_FAST_FLASH;
        }
        else{
            d = DISPLAY_TYPE_SOLID;
        }
        return d;
    }


    /**
     * Builds the managed size chooser and preselects the entry that matches m_gaugeRelativeSize,
     * ignoring case. With no match it preselects index 0, "Small".
     */
    private Dialog CreateSizeDialog() {
        final String[] values=new String[]{"Small","Medium","Large","Custom"};
        int index=0;
        for(int i = 0 ; i< values.length;i++){
            if(m_gaugeRelativeSize.compareToIgnoreCase(values[i])==0){
                index = i;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Size");
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Removing the managed dialog makes the next showDialog build a fresh one, so the
                // preselection tracks the current size.
                removeDialog(DIALOG_SIZE);
            }
        });
        alertDialogBuilder.setSingleChoiceItems(values, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // "Custom" opens the percentage dialog without changing state yet. Any other
                // choice replaces the relative size and redraws immediately. Either way the
                // chooser is removed.
                if(values[which].equals("Custom")){
                    CreateSizeCustomDialog();
                }else{
                    m_gaugeRelativeSize = values[which];
                    layout();
                }
                removeDialog(DIALOG_SIZE);
            }
        });

        return alertDialogBuilder.create();
    }
    /**
     * Shows an unmanaged dialog asking for a percentage from 1 to 100. OK is given a null listener
     * and then overridden after show(), because AlertDialog exposes its buttons only once shown,
     * and a direct View listener keeps the dialog open on bad input.
     */
    private void CreateSizeCustomDialog() {
        //this sets up a click listener that will not automatically close the dialog
        TextView textView = new TextView(this);
        textView.setText("Please enter the percentage of the screen this gauge will occupy. This should be a number between 1 and 100");

        final EditText editTextCustomSize = new EditText(this);
        editTextCustomSize.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Prefills the field with the current width as a rounded percentage, for example 0.5
        // becomes "50".
        int percent = (int)Math.round(m_gaugeSizeWidth*100);
        editTextCustomSize.setText(""+percent);
        editTextCustomSize.setTextSize(14);
        editTextCustomSize.setPadding(5, 0, 5, 5);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        layout.addView(textView);
        layout.addView(editTextCustomSize);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog dialog;
        alertDialogBuilder.setTitle("Custom Size");
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                arg0.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setPositiveButton("OK", null);

        dialog = alertDialogBuilder.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String string = editTextCustomSize.getText().toString();
                // Empty text, non-numeric text, and numbers outside 1 to 100 all leave the dialog
                // open with no message. Entering "40" stores 0.4, switches to Custom and redraws,
                // while "0" or "150" are ignored.
                if(string.equals("")){
                    //don't dismiss the dialog
                }
                else{
                    Integer value;
                    try{
                        value = Integer.valueOf(string);
                    }catch(NumberFormatException e){
                        //don't dismiss the dialog
                        return;
                    }
                    if(value>0 && value<=100){
                        //it checks out, dismiss the dialog
                        dialog.dismiss();
                        m_gaugeSizeWidth = (((double)value)/100.0);
                        m_gaugeRelativeSize = "Custom";
                        //reset the display
                        layout();
                    }
                }
            }
        });
    }

    /**
     * Only DIALOG_SIZE is built here. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_SIZE:
                dialog = CreateSizeDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dispatches on the row id assigned in layout(). Every sub-editor is started with that same id
     * as its request code, so onActivityResult knows which property came back.
     */
    public void onItemClick(AdapterView<?> a, View view, int position, long id_long) {
        int id = (int)id_long;

        // ListViewWithSelection receives the names, the current name and a title. It returns the
        // chosen position as the "SelectedValue" int extra, which is mapped back to a style id.
        if(id==ID_STYLE){
			String[] gaugeStylesArray = getGaugeStylesArray();

            Intent i = new Intent(this, ListViewWithSelection.class);
            i.putExtra("values", gaugeStylesArray);
            i.putExtra("selectedValue",getGaugeStyleName());
            i.putExtra("title","Select Gauge Style");
            startActivityForResult(i, ID_STYLE);
        }
        else if(id==ID_TYPE){
			String[] gaugeTypesArray = getGaugeTypesArray();

            Intent i = new Intent(this, ListViewWithSelection.class);
            i.putExtra("values", gaugeTypesArray);
            i.putExtra("selectedValue",getGaugeTypeName());
            i.putExtra("title","Select Gauge Type");
            startActivityForResult(i, ID_TYPE);
        }
        else if(id>=ID_PID && id<=ID_LAST_PID){
            Intent i = new Intent(this,QuickGaugesEditPidActivity.class);
            i.putExtra("gaugeHandle",m_gaugeHandle);
            i.putExtra("pidIndex", id - ID_PID);

            startActivityForResult(i, id);
        }
        else if(id==ID_SIZE){
            this.showDialog(DIALOG_SIZE);
        }
        else if(id==ID_LABEL){
            String label = (String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LABEL, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+label);
            i.putExtra("title","Set the Label");
            i.putExtra("description","The label will appear on the gauge.");
            i.putExtra("keyboard",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            startActivityForResult(i, ID_LABEL);
        }
        else if(id==ID_LOW_LIMIT){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_LIMIT, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose Low Limit");
            i.putExtra("description","This is the smallest number on the gauge.\n(Not used for Graphs.)");
            // The keyboard flags allow signed decimal numbers. The text is parsed with
            // Double.parseDouble when it returns.
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_LOW_LIMIT);
        }
        else if(id==ID_HIGH_LIMIT){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_LIMIT, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose High Limit");
            i.putExtra("description","This is the largest number on the gauge.\n(Not used for Graphs.)");
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_HIGH_LIMIT);
        }
        else if(id==ID_MULTIPLIER){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_MULTIPLIER, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose Multiplier");
            i.putExtra("description","The multiplier will change your tick numbers. The original numbers are divided by the multiplier.\n(Not used for Graphs.)");
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_MULTIPLIER);
        }
        else if(id==ID_LOW_WARNING){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_WARNING, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose Low Warning");
            i.putExtra("description","Any value below the low warning will be displayed with a different color.\n(Not used for Graphs.)");
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_LOW_WARNING);
        }
        else if(id==ID_HIGH_WARNING){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_WARNING, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose High Warning");
            i.putExtra("description","Any value above the high warning will be displayed with a different color.\n(Not used for Graphs.)");
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_HIGH_WARNING);
        }
        else if(id==ID_WARNING_DISPLAY_TYPE){
            Integer value = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_WARNING_DISPLAY_TYPE, new Object[]{m_gaugeHandle});
            String displayType = getDisplayTypeString(value);

			String[] values = getStringValuesForDisplayType();

            Intent i = new Intent(this, ListViewWithSelection.class);
            i.putExtra("values", values);
            i.putExtra("title","Choose Warning Display");
            i.putExtra("selectedValue",displayType);
            startActivityForResult(i, ID_WARNING_DISPLAY_TYPE);
        }
        else if(id==ID_LOW_ALERT){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_LOW_ALERT, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose Low Alert");
            i.putExtra("description","Any value below the low alert will " +
                    "trigger an alert condition.");
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_LOW_ALERT);
        }
        else if(id==ID_HIGH_ALERT){
            Double value = (Double) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_HIGH_ALERT, new Object[]{m_gaugeHandle});

            Intent i = new Intent(this, SingleTextFieldActivity.class);
            i.putExtra("value",""+value);
            i.putExtra("title","Choose High Alert");
            i.putExtra("description","Any value above the high alert will " +
                    "trigger an alert condition.");
            i.putExtra("keyboard",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
            startActivityForResult(i, ID_HIGH_ALERT);
        }
        else if(id==ID_ALERT_DISPLAY_TYPE){
            Integer value = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_ALERT_DISPLAY_TYPE, new Object[]{m_gaugeHandle});
            String displayType = getDisplayTypeString(value);

			String[] values = getStringValuesForDisplayType();

            Intent i = new Intent(this, ListViewWithSelection.class);
            i.putExtra("values", values);
            i.putExtra("title","Choose Alert Display");
            i.putExtra("selectedValue",displayType);
            startActivityForResult(i, ID_ALERT_DISPLAY_TYPE);
        }
        else if(id>=ID_COLOR && id<ID_LAST_COLOR){
            Integer color = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_COLOR, new Object[]{m_gaugeHandle, id-ID_COLOR});

            Intent i = new Intent(this, ColorPickerActivity.class);
            i.putExtra("selectedColor", color);
            // LormeRix gauges pass the picker a fixed list of allowed colors. Other gauges pass
            // none.
            if(getIsLormeRixGauge()){
            	// The picker receives seven fixed hex strings as "allowedColors".
            	String[] allowedColorHiddenStrings=new String[]{
            			"FFFFFF",
            			"FF0000",
            			"0000FF",
            			"00FFFF",
            			"00FF00",
            			"FF00FF",
            			"FFFF00"            			
            	};
                i.putExtra("allowedColors", allowedColorHiddenStrings);
            }
            startActivityForResult(i, id);
        }
    }

	/**
	 * Queries native code on each call. Callers unbox the result in if conditions, so it must
	 * never be null.
	 */
	private Boolean getIsLormeRixGauge() {
		Boolean isLormeRix = (Boolean) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_IS_LORMERIX, new Object[]{m_gaugeHandle});
		return isLormeRix;
	}

	/**
	 * The style list is an Object[] whose element 0 is an int[] of ids and element 1 is a String[]
	 * of names at matching positions. The method returns the name whose id equals the gauge's
	 * style, or "" if none does. For example, ids {1,4,7} with style 4 return names[1].
	 */
	String getGaugeStyleName() {
		Object[] quickGaugesGetGaugeStylesObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE_LIST, null);

		Integer styleIdInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE, new Object[]{m_gaugeHandle});

		int gaugeStyleIds[] = (int[]) quickGaugesGetGaugeStylesObjects[0];
		String[] gaugeStyleNames = (String[]) quickGaugesGetGaugeStylesObjects[1];
		for (int i = 0; i < gaugeStyleIds.length; i++) {
		    if (gaugeStyleIds[i]==styleIdInt) {
		    	return gaugeStyleNames[i];
		    }
        }
		return "";
	}

    /**
     * Returns names in the same order as the ids, so the position picked in the selection list
     * indexes the id array in onActivityResult.
     */
    private String[] getGaugeStylesArray() {
        Object[] quickGaugesGetGaugeStylesObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE_LIST, null);
		String[] gaugeStylesArray = (String[]) quickGaugesGetGaugeStylesObjects[1];
		return gaugeStylesArray;
    }

	/**
	 * The available types depend on the style, so the type list is fetched for the current style
	 * before the gauge's type id is looked up. Returns "" when the id is not in the list.
	 */
	String getGaugeTypeName() {
		Integer gaugeStyleTypeInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE, new Object[]{m_gaugeHandle});
		Object[] quickGaugesGetGaugeTypeObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_TYPE_LIST, new Object[]{gaugeStyleTypeInt});

		Integer gaugeTypeIdInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_TYPE, new Object[]{m_gaugeHandle});

		int gaugeTypeIds[] = (int[]) quickGaugesGetGaugeTypeObjects[0];
		String[] gaugeTypeNames = (String[]) quickGaugesGetGaugeTypeObjects[1];
		for (int i = 0; i < gaugeTypeIds.length; i++) {
		    if (gaugeTypeIds[i]==gaugeTypeIdInt) {

		    	return gaugeTypeNames[i];
		    }
        }

		return "";
	}

	/**
	 * Names for the current style's types, in the same order as the id array used when the choice
	 * returns.
	 */
	private String[] getGaugeTypesArray() {
		Integer gaugeStyleTypeInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE, new Object[]{m_gaugeHandle});
		Object[] quickGaugesGetGaugeTypeObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_TYPE_LIST, new Object[]{gaugeStyleTypeInt});
		String[] gaugeTypeNames = (String[]) quickGaugesGetGaugeTypeObjects[1];

		return gaugeTypeNames;

	}

    /**
     * Non-OK results return early and write nothing. Otherwise the branch for the request code
     * pushes the new value to native code, then the list is rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(resultCode != RESULT_OK) return;

        if(requestCode==ID_STYLE){
            int index = intent.getIntExtra("SelectedValue", 0);
            Object[] quickGaugesGetGaugeStylesObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE_LIST, null);
            int gaugeStyleIds[] = (int[]) quickGaugesGetGaugeStylesObjects[0];
            // A new style is written together with type 0, because the old type id belongs to the
            // previous style's type list.
            MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_STYLE_AND_TYPE, new Object[]{m_gaugeHandle, gaugeStyleIds[index],0});
        }
        else if(requestCode==ID_TYPE){
            int index = intent.getIntExtra("SelectedValue", 0);
            Integer gaugeStyleInt = (Integer) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_STYLE, new Object[]{m_gaugeHandle});
            Object[] quickGaugesGetGaugeTypeObjects = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_TYPE_LIST, new Object[]{gaugeStyleInt});
            int gaugeTypeIds[] = (int[]) quickGaugesGetGaugeTypeObjects[0];
            // The chosen position indexes the type list of the current style, which is read again
            // here.
            MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_STYLE_AND_TYPE, new Object[]{m_gaugeHandle, gaugeStyleInt,gaugeTypeIds[index]});
        }else if(requestCode==ID_LABEL){
            String value = intent.getStringExtra("value");
            MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_LABEL, new Object[]{m_gaugeHandle,value});
        }else if(requestCode==ID_LOW_LIMIT){
            String value = intent.getStringExtra("value");
            double doubleValue;
            // Text that does not parse as a number is silently dropped, and the gauge keeps its
            // previous value.
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_LOW_LIMIT, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_HIGH_LIMIT){
            String value = intent.getStringExtra("value");
            double doubleValue;
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_HIGH_LIMIT, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_MULTIPLIER){
            String value = intent.getStringExtra("value");
            double doubleValue;
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_MULTIPLIER, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_LOW_WARNING){
            String value = intent.getStringExtra("value");
            double doubleValue;
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_LOW_WARNING, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_HIGH_WARNING){
            String value = intent.getStringExtra("value");
            double doubleValue;
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_HIGH_WARNING, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_WARNING_DISPLAY_TYPE){
            // The index is converted to a string through the shared array and then to a display
            // code, so position 2 becomes "Fast Flash", which becomes code 3.
            int index = intent.getIntExtra("SelectedValue", 0);
            String[] values = getStringValuesForDisplayType();

            try{
                int type = getDisplayTypeValue(values[index]);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_WARNING_DISPLAY_TYPE, new Object[]{m_gaugeHandle,type});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_LOW_ALERT){
            String value = intent.getStringExtra("value");
            double doubleValue;
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_LOW_ALERT, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_HIGH_ALERT){
            String value = intent.getStringExtra("value");
            double doubleValue;
            try{
                doubleValue = Double.parseDouble(value);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_HIGH_ALERT, new Object[]{m_gaugeHandle,doubleValue});
            }catch(NumberFormatException e){
            }
        }else if(requestCode==ID_ALERT_DISPLAY_TYPE){
            int index = intent.getIntExtra("SelectedValue", 0);
            String[] values = getStringValuesForDisplayType();

            try{
                int type = getDisplayTypeValue(values[index]);
                MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_ALERT_DISPLAY_TYPE, new Object[]{m_gaugeHandle,type});
            }catch(NumberFormatException e){
            }
        }else if(requestCode>=ID_COLOR && requestCode<ID_LAST_COLOR){
            // Picker results come back as the "selectedColor" int extra. The value defaults to 0
            // if it is absent.
            int color = intent.getIntExtra("selectedColor", 0);
            MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_COLOR, new Object[]{m_gaugeHandle,requestCode-ID_COLOR,color});
        }

        // Redraws after any accepted result so that native changes appear right away.
        layout();
    }

    /**
     * Returns only the size fields and the new-gauge flag. Every other property has already been
     * written to the native gauge as each sub-editor returned.
     */
    private void save() {
    	// Save everything and finish
        Intent resultIntent=new Intent();

        resultIntent.putExtra("gaugeRelativeSize",m_gaugeRelativeSize);
        resultIntent.putExtra("gaugeSize",m_gaugeSizeWidth);
        resultIntent.putExtra("isNewGauge",m_isNewGauge);

        setResult(RESULT_OK,resultIntent);
        finish();
	}
	/**
	 * Sets RESULT_CANCELED with an empty intent. This method makes no native calls.
	 */
	private void cancel() {
    	// Discard changes and finish
        Intent resultIntent=new Intent();

        setResult(RESULT_CANCELED,resultIntent);
        finish();
	}

	/**
	 * For existing gauges, Back saves and finishes. For new gauges, Back does nothing because
	 * super is not called, so the user must choose Save or Cancel.
	 */
	@Override
    public void onBackPressed() {
        // Save everything and finish
        if(m_isNewGauge==false) {
        	save();
        }
    }

	/**
	 * Footer button 1 is Save and button 2 is Cancel. These buttons only have listeners for new
	 * gauges.
	 */
	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.footer_button1) {
            save();
        } else if (v.getId() == R.id.footer_button2) {
            cancel();
        }
	}


    /**
     * Maps a native display code to its string: 3 is "Fast Flash", 2 is "Slow Flash", and 1 or any
     * other value, such as 7, is "Solid".
     */
    private String getDisplayTypeString(int i) {
        String type;
        switch(i)
        {
            case DISPLAY_TYPE_FAST_FLASH:
                type = DISPLAY_TYPE_FAST_FLASH_STRING;
                break;
            case DISPLAY_TYPE_SLOW_FLASH:
                type = DISPLAY_TYPE_SLOW_FLASH_STRING;
                break;
            case DISPLAY_TYPE_SOLID:
            default:
                type = DISPLAY_TYPE_SOLID_STRING;
                break;
        }
        return type;
    }
 }
