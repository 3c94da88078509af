/*
 * Builds a settings screen for editing how one analog input's voltage is scaled, using a linear
 * formula or a voltage lookup table. The port number comes from the launching intent. All scaling
 * data is read from and written back through MainActivity.JniCall on every access, so the activity
 * keeps no copy of it. A list click records which field is being edited in EditType or
 * TableEditingCell and then shows a managed dialog. That dialog's OK handler writes the new data
 * through JniCall and calls layout() to rebuild the list and footer from the fresh values.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Handles its own list clicks and long clicks. Each list row's adapter id, not its position,
 * decides the action, so rows can move without changing behaviour.
 */
public class SettingsSensorTapScalingEditorActivity extends PPE_Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Both stay null when no Port extra is given, because onCreate then skips building the list.
     */
    ListView listView = null;
    PListAdapter adapter = null;


    private final int DIALOG_METRIC_UNITS            = 1;	//Set each elements units, OK to use same dialog for multiple items with EditType set before showing
    private final int DIALOG_METRIC_MULTIPLIER       = 2;	//Set each elements values, OK to use same dialog for multiple items with EditType set before showing
    private final int DIALOG_METRIC_OFFSET           = 3;	//Set each elements values, OK to use same dialog for multiple items with EditType set before showing
    private final int DIALOG_ENGLISH_UNITS           = 4;	//Set each elements units, OK to use same dialog for multiple items with EditType set before showing
    private final int DIALOG_ENGLISH_MULTIPLIER      = 5;	//Set each elements values, OK to use same dialog for multiple items with EditType set before showing
    private final int DIALOG_ENGLISH_OFFSET          = 6;	//Set each elements values, OK to use same dialog for multiple items with EditType set before showing
    private final int DIALOG_COMBINED_UNITS          = 7;	//Set units
    private final int DIALOG_SCALING_TYPE            = 8;	//Set scaling type
    private final int DIALOG_TABLE_ADDNEW            = 9;	//Show dialog to add a new row to table
    private final int DIALOG_TABLE_EDITCELL          = 10;	//Show dialog to edit the TableEditingCell value
    private final int DIALOG_TABLE_EDIT              = 19;	//Show dialog to enter a new value for the TableEditingCell row

    /**
     * EditType packs two parts: the high nibble holds the system bits (0x10 metric, 0x20 English)
     * and the low nibble holds the field (1 units, 2 multiplier, 3 offset). For example, English
     * offset is 0x23.
     */
    private final int EDIT_METRIC                    = 0x10;
    private final int EDIT_ENGLISH                   = 0x20;
    private final int EDIT_UNITS                     = 1;
    private final int EDIT_MULT                      = 2;
    private final int EDIT_OFFSET                    = 3;

    /**
     * These match the values returned by the scaling-type native call, and createScalingTypeDialog
     * subtracts 1 from them to get list indexes.
     */
    private final int SCALING_LINEAR 				 = 1;
    private final int SCALING_TABLE					 = 2;

    /**
     * Adapter item ids. onItemClick switches on these, and header ids 0, 10 and 20 match no case,
     * so tapping a header does nothing.
     */
    private final int ID_SEPERATOR_SENSORUNITS		 = 0;
    private final int ID_METRICUNITS				 = 1;
    private final int ID_ENGLISHUNITS				 = 2;
    private final int ID_COMBINEDUNITS 				 = 3;

    private final int ID_SEPERATOR_SCALINGTYPE		 = 10;
    private final int ID_SCALINGTYPE 				 = 11;

    private final int ID_SEPERATOR_SCALING			 = 20;
    private final int ID_LINEAR_METRICMULTIPLIER	 = 21;
    private final int ID_LINEAR_METRICOFFSET		 = 22;
    private final int ID_LINEAR_ENGLISHMULTIPLIER	 = 23;
    private final int ID_LINEAR_ENGLISHOFFSET		 = 24;
    private final int ID_TABLE_ADDNEW 				 = 25;

    private final int ID_TABLE_FIRSTCELL 			 = 1000;	//ID of the first table row, row n uses ID_TABLE_FIRSTCELL + n

    /**
     * -1 means no port was passed. The displayed title adds 1, so port 0 appears as "Analog 1".
     */
    private int Port 	    = -1;
    /**
     * Starts as metric so the linear footer shows the metric formula until an English item is
     * tapped.
     */
    private int EditType    = EDIT_METRIC | EDIT_UNITS;
    private int TableEditingCell = -1;	//The cell being edited in the table


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load passed parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            Port      = extras.getInt("Port", -1);

        // Without a valid port no layout, list or listeners are set up, and the screen only shows
        // the error title.
        if (Port == -1) {
            setTitle("Error Loading");
        }
        else {
            setTitle("Analog " + (Port + 1) + " Scaling");

            //Load list layout and view
            this.setContentView(R.layout.list_plain);
            this.listView = (ListView)this.findViewById(R.id.list);	//The listview
            this.adapter  = new PListAdapter(this);                 //The custom adapter for the list

            //Layout view, this will populate list
            layout();

            int platform = (Integer) MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null);
            if (MainActivity.USE_CARBON_BACKGROUND) {
                listView.setBackgroundResource(R.drawable.background_portrait_carbon);
            }

            //Wire up on click events
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setLongClickable(true);
            listView.setOnItemLongClickListener(this);
        }
    }


    private TextView footerView;

    //Adds and formats list options
    public void layout() {
        // The list is rebuilt from scratch on every call, so each dialog handler can call layout()
        // after saving to show the current native state.
        adapter.Clear();

        int ScalingType = getCurrentScalingType();
        if (ScalingType == SCALING_LINEAR) {
            //Get data
            String values[] = getLinearScaling();

            // - Metric Units: m3/Hour
            // - English Units: Ft3/Min
            // - Scaling Type: Linear formula
            // --- Linear Formula ---
            // - Metric Multiplier: 1
            // - Metric Offset: 0
            // - English Multiplier: 1
            // - English Offset: 0
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Sensor Units"), ID_SEPERATOR_SENSORUNITS);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Metric", values[0]), ID_METRICUNITS);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "English", values[3]), ID_ENGLISHUNITS);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Scaling Type"), ID_SEPERATOR_SCALINGTYPE);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Type", "Linear formula"), ID_SCALINGTYPE);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Sensor Scaling"), ID_SEPERATOR_SCALING);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Metric Multiplier", values[1]), ID_LINEAR_METRICMULTIPLIER);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Metric Offset", values[2]), ID_LINEAR_METRICOFFSET);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "English Multiplier", values[4]), ID_LINEAR_ENGLISHMULTIPLIER);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "English Offset", values[5]), ID_LINEAR_ENGLISHOFFSET);
        }
        else if (ScalingType == SCALING_TABLE) {
            //Get data
            String values[] = getTableScaling();

            //Get # of rows
            int rows = 0; try { if (values.length > 2) rows = Integer.parseInt(values[1]); } catch (NumberFormatException ignored) { }

            // - Units: PSI
            // - Scaling Type: Table
            // --- Sensor Scaling ---
            // --- Add New Value ---
            // 0.64 = 1.7
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Sensor Units"), ID_SEPERATOR_SENSORUNITS);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Units", values[0]), ID_COMBINEDUNITS);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Scaling Type"), ID_SEPERATOR_SCALINGTYPE);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Type", "Lookup table"), ID_SCALINGTYPE);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Sensor Scaling"), ID_SEPERATOR_SCALING);
            adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Add New Value", "+"), ID_TABLE_ADDNEW);
            // Row x reads its voltage at 2x+2 and its scaled value at 2x+3. With
            // {"PSI","1","0.64","1.7"}, row 0 shows "0.64 Volts" and "1.7 PSI". This assumes the
            // array holds at least 2 + 2·rows entries.
            for (int x = 0; x < rows; x++)
                adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, values[x * 2 + 2] + " Volts", values[x * 2 + 3] + " " + values[0]), ID_TABLE_FIRSTCELL + x);
        }

        // layout() runs many times, but the footer is created and attached only on the first call
        // and is just re-texted afterwards.
        if (footerView == null) {
            footerView = new TextView(this);
            footerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            footerView.setText("");
            this.listView.addFooterView(footerView);
        }
        if (ScalingType == SCALING_LINEAR) {
            String values[] = getLinearScaling();
            String calc;
            // The footer follows the system of the last item edited. With metric values
            // {"m3/h","2","0.5",...} it reads "(m3/h) = (Volts * 2) + 0.5".
            if ((EditType & EDIT_METRIC) == EDIT_METRIC)
                calc = "(" + values[0] + ") = (Volts * " + values[1] + ") + " + values[2];
            else
                calc = "(" + values[3] + ") = (Volts * " + values[4] + ") + " + values[5];
            footerView.setText(calc);
        }
        else if (ScalingType == SCALING_TABLE) {
            String values[] = getTableScaling();
            // Shows the stored count string as it is, without parsing it.
            footerView.setText(values[1] + " values"); //values[1] is # of entries in table
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The cast assumes the native call returns an Integer, which the code then treats as
     * SCALING_LINEAR or SCALING_TABLE.
     */
    public int getCurrentScalingType() {
        Object o = MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_GETSCALINGTYPE, new Object[]{Port});
        return (int)o;
    }

    public String[] getLinearScaling() {
        Object o = MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_GETLINEARSCALING, new Object[]{Port});
        return (String[])o;
    }
    public void setLinearScaling(String MetricUnits, String MetricMultiplier, String MetricOffset, String EnglishUnits, String EnglishMultiplier, String EnglishOffset) {
        MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_SETLINEARSCALING, new Object[]{Port, MetricUnits, MetricMultiplier, MetricOffset, EnglishUnits, EnglishMultiplier, EnglishOffset});
    }

    public String[] getTableScaling() {
        Object o = MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_GETTABLESCALING, new Object[]{Port});
        return (String[])o;
    }
    /**
     * Prepends Port to the data, so the native call receives {Port, units, count, volt0, value0,
     * ...}.
     */
    public void setTableScaling(String[] data) {
        Object[] buildArray = new Object[data.length + 1];
        buildArray[0] = Port;
        for (int x = 0; x < data.length; x++) buildArray[x + 1] = data[x];
        MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_SETTABLESCALING, buildArray);
    }
    /**
     * Copies every pair except the removed one into an array two shorter. Pair index x/2 counts
     * units/count as pair 0, so table row r is pair r+1. Once x/2 passes row, the copy reads two
     * entries further on. For example, removing row 1 from
     * {"PSI","3","0.5","1","1.0","2","1.5","3"} gives {"PSI","2","0.5","1","1.5","3"}.
     */
    public void removeTableScalingRow(int row) {
        String[] data = getTableScaling();
        if (data.length > 2) { //if it does NOT have more than just units and # of rows, there are no rows to remove
            String[] newdata = new String[data.length-2];
            for (int x=0; x<newdata.length; x++) {
                int offset = (x / 2 > row)?2:0; 	//if the row is beyond the index to remove, increase offset by 2 to ignore the data to remove
                newdata[x] = data[x + offset];		//when offset is 0, the data is copied unchanged
            }
            try {
                // The count is decremented from the stored value rather than recomputed from the
                // array length; an unparsable count becomes "0".
                newdata[1] = "" + (Integer.parseInt(data[1]) - 1);	//update # of rows
            }
            catch (NumberFormatException ignored) { newdata[1] = "0"; }
            setTableScaling(newdata);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Item ids are the ints given to addItemWithId in layout(), so the cast back to int is
        // lossless.
        switch ((int)id) {
            case ID_METRICUNITS:
                // EditType must be set before showDialog, because the shared dialog builders read
                // it for the title and the OK handlers read it when saving.
                EditType = EDIT_METRIC | EDIT_UNITS;
                showDialog(DIALOG_METRIC_UNITS);
                return;
            case ID_ENGLISHUNITS:
                EditType = EDIT_ENGLISH | EDIT_UNITS;
                showDialog(DIALOG_ENGLISH_UNITS);
                return;
            case ID_COMBINEDUNITS:
                // Sets both system bits because table scaling stores a single units string, held
                // at index 0 of the table array.
                EditType = EDIT_METRIC | EDIT_ENGLISH | EDIT_UNITS;
                showDialog(DIALOG_COMBINED_UNITS);
                return;
            case ID_SCALINGTYPE:
                showDialog(DIALOG_SCALING_TYPE);
                return;
            case ID_LINEAR_METRICMULTIPLIER:
                EditType = EDIT_METRIC | EDIT_MULT;
                showDialog(DIALOG_METRIC_MULTIPLIER);
                return;
            case ID_LINEAR_METRICOFFSET:
                EditType = EDIT_METRIC | EDIT_OFFSET;
                showDialog(DIALOG_METRIC_OFFSET);
                return;
            case ID_LINEAR_ENGLISHMULTIPLIER:
                EditType = EDIT_ENGLISH | EDIT_MULT;
                showDialog(DIALOG_ENGLISH_MULTIPLIER);
                return;
            case ID_LINEAR_ENGLISHOFFSET:
                EditType = EDIT_ENGLISH | EDIT_OFFSET;
                showDialog(DIALOG_ENGLISH_OFFSET);
                return;
            case ID_TABLE_ADDNEW:
                showDialog(DIALOG_TABLE_ADDNEW);
                return;
            default:
                // Table rows use ID_TABLE_FIRSTCELL + row. The row is checked against the freshly
                // read count so that an id from a list built before a change cannot index past the
                // data.
                if (id >= ID_TABLE_FIRSTCELL) {
                    int Row = (int)id - ID_TABLE_FIRSTCELL;
                    String[] values = getTableScaling();
                    int total = 0; try { total = Integer.parseInt(values[1]); } catch (NumberFormatException ignored) { }
                    if (Row >= 0 && Row < total) {
                        TableEditingCell = Row;
                        showDialog(DIALOG_TABLE_EDIT);		//edit just this cell - displays dialog to enter the new value
                    }
                }
                return;
        }
    }

    @Override public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        // Only table rows can be long-pressed. Returning false for other rows leaves the event
        // unconsumed.
        final int Row = (int)id - ID_TABLE_FIRSTCELL;
        if ((int)id >= ID_TABLE_FIRSTCELL) {	//Ask before removing the row
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to remove this row?");
            builder.setTitle("Remove Row?");
            builder.setCancelable(true);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Row is captured as a final when the press happens, so the removal targets
                    // the row that was pressed even while the confirmation is open.
                    removeTableScalingRow(Row);
                    layout();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    private Dialog createLinearUnitsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is fixed when the managed dialog is first built. Metric and English use
        // separate dialog ids, so each keeps the right label, while saving reads the current
        // EditType field.
        builder.setTitle("Enter " + (((EditType & 0x10/*EDIT_METRIC*/) == 0x10/*EDIT_METRIC*/)?"Metric":"English") + " Unit");
        builder.setMessage("Enter the display name for units on this sensor.");
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newValue = input.getText().toString();
                    // Stores the text in the units slot chosen by EditType: index 0 for metric, 3
                    // for English.
                    saveLinearEditString(newValue, EditType);
                    layout();
                } catch (NumberFormatException e) { }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        });
        return builder.create();
    }
    private Dialog createCombinedUnitsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Sensor Unit");
        builder.setMessage("Enter the display name for units on this sensor.");
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newValue = input.getText().toString();
                    // Edits only index 0 of the table array and writes the whole array back, so
                    // the rows and count are kept.
                    String[] scaling = getTableScaling();
                    scaling[0] = newValue;
                    setTableScaling(scaling);
                    layout();
                } catch (NumberFormatException e) { }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        });
        return builder.create();
    }
    private Dialog createTableEditDialog() {			//showing the dialog to enter the value for the cell
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter New Value");
        builder.setMessage("Enter a new scaled value to use for this voltage.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newValue = input.getText().toString();
                    String[] scaling = getTableScaling();
                    // Index TableEditingCell·2 + 3 is the scaled value of that row, skipping the
                    // units and count entries; row 1 writes index 5. The row's voltage is not
                    // changed.
                    scaling[TableEditingCell * 2 + 1 + 2] = (newValue);
                    setTableScaling(scaling);
                    layout();
                } catch (NumberFormatException e) { }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        });
        return builder.create();
    }
    private Dialog createMultiplierDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter " + (((EditType & 0x10/*EDIT_METRIC*/) == 0x10/*EDIT_METRIC*/)?"Metric":"English") + " Multiplier");
        builder.setMessage("Multiplier is applied before the offset.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newValue = input.getText().toString();
                    // Writes index 1 (metric) or 4 (English), as chosen by EditType's system bit
                    // and EDIT_MULT.
                    saveLinearEditString(newValue, EditType);
                    layout();
                } catch (NumberFormatException e) { }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        });
        return builder.create();
    }
    private Dialog createOffsetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter " + (((EditType & 0x10/*EDIT_METRIC*/) == 0x10/*EDIT_METRIC*/)?"Metric":"English") + " Offset");
        builder.setMessage("Offset is applied last, after multiplier.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newValue = input.getText().toString();
                    // Writes index 2 (metric) or 5 (English), as chosen by EditType's system bit
                    // and EDIT_OFFSET.
                    saveLinearEditString(newValue, EditType);
                    layout();
                } catch (NumberFormatException e) { }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        });
        return builder.create();
    }
    private Dialog createScalingTypeDialog() {
        final String[] types = {"Linear Formula", "Table"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Scaling Type");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                // Removing the dialog on cancel or choice forces onCreateDialog to build it again
                // next time, so the checked item reflects the current scaling type.
                removeDialog(DIALOG_SCALING_TYPE);
            }
        });
        // Maps type 1 (linear) to index 0 and type 2 (table) to index 1.
        builder.setSingleChoiceItems(types, getCurrentScalingType() - 1, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, final int which) {
                switch (which) { //Linear==1, Table==2 | Linear==0, Table==1
                    case 0:
                        // Choosing the type already in use leaves its data untouched. Switching
                        // types writes defaults: empty units with multiplier 0 and offset 0 for
                        // linear, or empty units and zero rows for a table.
                        if (getCurrentScalingType() != SCALING_LINEAR) //only set to defaults if scaling type != SCALING_LINEAR
                            setLinearScaling("", "0", "0", "", "0", "0");
                        break;
                    case 1:
                        if (getCurrentScalingType() != SCALING_TABLE)
                            setTableScaling(new String[]{"", "0"});
                        break;
                }
                removeDialog(DIALOG_SCALING_TYPE);
                layout();
            }
        });
        return builder.create();
    }
    private Dialog createAddNewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter New Voltage");
        builder.setMessage("Add a new voltage to the table.");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String newValue = input.getText().toString();
                    String[] scaling = getTableScaling();
                    //units|#|row1|value|row2|value
                    String[] newscaling = new String[scaling.length + 2];
                    newscaling[0] = scaling[0];								//units
                    // The new count is derived from the array length, not from the stored count.
                    // For example, {"PSI","2","0.5","1","1.0","2"} has length 6, giving (6-2)/2+1
                    // = 3.
                    newscaling[1] = "" + ((scaling.length - 2) / 2 + 1);	//update row count
                    for (int x = 2; x < scaling.length; x++) newscaling[x] = scaling[x];
                    // The new voltage is appended after the existing rows without sorting, and its
                    // scaled value starts as "0" until edited.
                    newscaling[newscaling.length - 2] = newValue;
                    newscaling[newscaling.length - 1] = "0";
                    setTableScaling(newscaling);
                    layout();
                } catch (NumberFormatException e) { }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
        });
        return builder.create();
    }
    /**
     * Dialogs are created through Activity's managed dialog mechanism: each id is built once and
     * then reused on later showDialog calls unless it is removed. Metric and English ids share
     * builder methods but get separate instances.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_COMBINED_UNITS:    		return createCombinedUnitsDialog();
            case DIALOG_METRIC_UNITS:    		return createLinearUnitsDialog();
            case DIALOG_ENGLISH_UNITS:   		return createLinearUnitsDialog();
            case DIALOG_METRIC_MULTIPLIER:  	return createMultiplierDialog();
            case DIALOG_ENGLISH_MULTIPLIER:  	return createMultiplierDialog();
            case DIALOG_METRIC_OFFSET:  		return createOffsetDialog();
            case DIALOG_ENGLISH_OFFSET:  		return createOffsetDialog();
            case DIALOG_SCALING_TYPE:  			return createScalingTypeDialog();
            case DIALOG_TABLE_ADDNEW:    		return createAddNewDialog();
            case DIALOG_TABLE_EDIT:    			return createTableEditDialog();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Turns EditType into an index in the linear array. English adds 3, multiplier adds 1 and
     * offset adds 2. For example, 0x23 (English offset) gives 3+2 = 5, and 0x11 (metric units)
     * gives 0.
     */
    private void saveLinearEditString(String value, int EditType) {
        int Selector = 0;
        int Field = EditType & 0xf;
        if ((EditType & EDIT_METRIC) != EDIT_METRIC) Selector += 3;  //English
        if (Field == EDIT_MULT) Selector += 1; 	 //Multiplier
        if (Field == EDIT_OFFSET) Selector += 2;  //Offset
        // Reads all six values and writes back the whole set with one slot replaced, because the
        // native setter takes every field at once.
        String[] linearvalues = getLinearScaling();
        linearvalues[Selector] = value;
        setLinearScaling(linearvalues[0], linearvalues[1], linearvalues[2], linearvalues[3], linearvalues[4], linearvalues[5]);
    }

}
