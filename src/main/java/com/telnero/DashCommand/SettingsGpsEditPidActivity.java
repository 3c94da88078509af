/*
 * Presents an editable list of GPS track coloring settings: an enable switch, the chosen PID and
 * its unit system, and low, middle and high colors, each paired with a threshold value. Every
 * stored setting lives on the native side and is read or written through MainActivity.JniCall, and
 * the activity keeps only copies in fields. layout() rebuilds the whole list from fresh native
 * reads, so each edit path writes its new value first and then calls layout(). Row taps go by row
 * id to a toggle, to managed dialogs built in onCreateDialog, or to child activities whose request
 * code is the row id and whose result is applied in onActivityResult.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Handles both row taps and the checkbox in the enable row; both routes end in setUsePid.
 */
public class SettingsGpsEditPidActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onCreate before the first layout(), then cleared and refilled on every layout().
     */
    private PListAdapter m_adapter = null;
    /**
     * Row ids given to addItemWithId and compared in onItemClick; the color ids also serve as
     * request codes for ColorPickerActivity, and ID_PID_NAME as the request code for
     * AddPidActivity.
     */
    private final int ID_PID_USE = 1;
    private final int ID_PID_NAME = 2;
    private final int ID_PID_UNITS = 3;
    private final int ID_PID_VALUE = -1;
    private final int ID_PID_MINCOLOR = 4;
    private final int ID_PID_MINVALUE = 5;
    private final int ID_PID_MIDCOLOR = 6;
    private final int ID_PID_MIDVALUE = 7;
    private final int ID_PID_MAXCOLOR = 8;
    private final int ID_PID_MAXVALUE = 9;
    /**
     * Remembers which value or color row was tapped last, so the shared value dialog and the color
     * picker result know which native setting to write; it starts at the low value.
     */
    private int EditingId = ID_PID_MINVALUE;

    /**
     * Cached copies of the native PID name and unit, refreshed from native at each layout().
     */
    private String m_pidName = null;
    private String m_pidUnits = null;
    private int m_pidUnitSystem = 0;
    /**
     * Value type chosen in the value type dialog; it starts at 0, which matches none of the DASHXL
     * constants and so reads as the current value in both getValueTypeString and
     * createValuesDialog.
     */
    private int m_pidValueType = 0;
    /**
     * Derived from the stored name in onCreate, then changed only by setUsePid and by a successful
     * PID pick; unlike the name, it is not re-read from native.
     */
    private boolean m_usePID = true;

    /**
     * Value type codes; createValuesDialog maps them, in this order, to list positions 0 to 3.
     */
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE = 4;
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN = 5;
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX = 6;
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE = 7;

    /**
     * Ids passed to showDialog and turned into dialogs by onCreateDialog; any id without a case
     * there goes to the superclass.
     */
    private final static int DIALOG_UNITS = 1;
    private final static int DIALOG_VALUES = 2;
    private final static int DIALOG_OPERATORS = 3;
    private final static int DIALOG_COLOR_VALUE = 4;
    private final static int DIALOG_COLOR = 5;

    /**
     * Each Jni wrapper passes a method id and an argument array to MainActivity.JniCall and casts
     * the returned Object, so a different native return type shows up here as a
     * ClassCastException.
     */
    private String JniGetGpsPid() {
        return (String) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_PID, null);
    }

    private String JniGetGpsUnits() {
        return (String) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_PID_UNITS, null);
    }

    /**
     * Asks for the units offered for the cached PID name, so m_pidName must be current before the
     * units dialog is built.
     */
    private String[] JniGetGpsPidUnitsArray() {
        return (String[]) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_PID_UNIT_ARRAY, new Object[]{m_pidName});
    }

    private Integer JniGetGpsMinColor() {
        return (Integer) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_MINCOLOR, null);
    }

    private Double JniGetGpsMinValue() {
        return (Double) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_MINVALUE, null);
    }

    private Integer JniGetGpsMidColor() {
        return (Integer) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_MIDCOLOR, null);
    }

    private Double JniGetGpsMidValue() {
        return (Double) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_MIDVALUE, null);
    }

    private Integer JniGetGpsMaxColor() {
        return (Integer) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_MAXCOLOR, null);
    }

    private Double JniGetGpsMaxValue() {
        return (Double) MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_MAXVALUE, null);
    }

    private void JniSetGpsPid(String s) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_PID, new Object[] {s});
    }

    private void JniSetGpsUnits(String s) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_PID_UNITS, new Object[] {s});
    }

    private void JniSetGpsMinColor(int i) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_MINCOLOR, new Object[] {i});
    }

    private void JniSetGpsMinValue(double d) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_MINVALUE, new Object[] {d});
    }

    private void JniSetGpsMidColor(int i) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_MIDCOLOR, new Object[] {i});
    }

    private void JniSetGpsMidValue(double d) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_MIDVALUE, new Object[] {d});
    }

    private void JniSetGpsMaxColor(int i) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_MAXCOLOR, new Object[] {i});
    }

    private void JniSetGpsMaxValue(double d) {
        MainActivity.JniCall(JniCallObject.METHOD_GPS_SET_MAXVALUE, new Object[] {d});
    }

    /**
     * Reads the native color for one of the three color row ids; any other id yields a fixed
     * fallback constant instead of a native read.
     */
    private int getColorForId(int id) {
        switch (id) {
            case ID_PID_MINCOLOR:
                return JniGetGpsMinColor();
            case ID_PID_MIDCOLOR:
                return JniGetGpsMidColor();
            case ID_PID_MAXCOLOR:
                return JniGetGpsMaxColor();
            default:
                return 0x808080FF;
        }
    }

    /**
     * Writes a color to the native setting that matches the row id; other ids are ignored,
     * including ID_PID_NAME when it arrives through the fall-through in onActivityResult.
     */
    private void setColorForId(int id, int color) {
        switch (id) {
            case ID_PID_MINCOLOR:
                JniSetGpsMinColor(color);
                break;
            case ID_PID_MIDCOLOR:
                JniSetGpsMidColor(color);
                break;
            case ID_PID_MAXCOLOR:
                JniSetGpsMaxColor(color);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here so that m_usePID can be derived; layout() reads both again.
        m_pidName = JniGetGpsPid();
        m_pidUnits = JniGetGpsUnits();

        // An empty stored name means custom colors are off: "" compares equal to "" and gives
        // false, while any non-empty name gives true.
        m_usePID = m_pidName.compareToIgnoreCase("") != 0;

        ListView v = new ListView(this);
        m_adapter = new PListAdapter(this);

        // Lets the checkbox in the enable row call onCheckedChanged directly, as well as taps on
        // the row itself.
        m_adapter.SetOnCheckedChangeListener(this);

        v.setAdapter(m_adapter);
        v.setOnItemClickListener(this);

        if( MainActivity.USE_CARBON_BACKGROUND ) {
            v.setBackgroundResource(R.drawable.background_portrait_carbon);
        }

        // Must come after the adapter exists, since layout() fills m_adapter.
        layout();

        setContentView(v);
    }

    /**
     * Rebuilds every row from scratch. Callers rely on it to re-read the name, units, colors and
     * values from native, so it must run after each native write for the new value to show.
     */
    private void layout()
    {
        m_adapter.Clear();

        m_pidName = JniGetGpsPid();
        m_pidUnits = JniGetGpsUnits();


        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable custom GPS track colors", m_usePID), ID_PID_USE);
            m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Name"));
            m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidName), ID_PID_NAME);
            // The unit system rows appear only when a non-empty unit string is stored, so a PID
            // without units shows just its name.
            if (m_pidUnits.equals("") == false) {
                m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Unit System"));
                m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidUnits), ID_PID_UNITS);
            }
        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "COLORS"));
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTCOLOR, "Low Color", JniGetGpsMinColor().intValue()), ID_PID_MINCOLOR);
        // Values are shown by string concatenation of the Double, so a stored 50 appears as
        // "50.0".
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL,"Low Value", "" + JniGetGpsMinValue()),ID_PID_MINVALUE);
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTCOLOR, "Middle Color", JniGetGpsMidColor().intValue()),ID_PID_MIDCOLOR);
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL,"Middle Value", "" + JniGetGpsMidValue()), ID_PID_MIDVALUE);
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTCOLOR, "High Color", JniGetGpsMaxColor().intValue()), ID_PID_MAXCOLOR);
        m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL,"High Value", "" + JniGetGpsMaxValue()), ID_PID_MAXVALUE);


        m_adapter.notifyDataSetChanged();
    }

    /**
     * Maps m_pidValueType to its display label; code 4 and the initial 0 both fall to the default
     * "Current Value".
     */
    private String getValueTypeString() {
        switch (m_pidValueType) {
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:
                return "Minimum Value";
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX:
                return "Maximum Value";
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:
                return "Average Value";
            default:
                return "Current Value";

        }
    }

    /**
     * Dispatches on the row id that layout() set with addItemWithId rather than on the position,
     * because the optional unit rows shift the positions of the rows below them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {

        if (id == ID_PID_USE)
        {
            setUsePid(!m_usePID);
        }
        else if (id == ID_PID_NAME)
        {
            // AddPidActivity starts with nothing preselected and may return at most one PID; the
            // result arrives in onActivityResult under request code ID_PID_NAME.
            String[] selectedPidNames = {};
            int maxSelection = 1;

            Intent i = new Intent(this, AddPidActivity.class);
            i.putExtra("selectedPids", selectedPidNames);
            i.putExtra("maxPids", maxSelection);
            startActivityForResult(i, ID_PID_NAME);
        }
        else if (id == ID_PID_UNITS)
            showDialog(DIALOG_UNITS);
        else if (id == ID_PID_VALUE)
            showDialog(DIALOG_VALUES);
        else if (id == ID_PID_MINVALUE ||id == ID_PID_MIDVALUE || id == ID_PID_MAXVALUE)
        {
            // Stored before showDialog because the value dialog reads EditingId only when Ok is
            // pressed.
            EditingId  = (int) id;
            showDialog(DIALOG_COLOR_VALUE);
        }
        else if (id == ID_PID_MINCOLOR ||id == ID_PID_MIDCOLOR || id == ID_PID_MAXCOLOR) {
            EditingId  = (int) id;
            Intent i = new Intent(this, ColorPickerActivity.class);
            // The picker gets the current color and is started with the row id as request code,
            // which onActivityResult passes on to setColorForId.
            i.putExtra("selectedColor", getColorForId(EditingId));
            startActivityForResult(i, EditingId);
        }
    }

    /**
     * Builds a single-choice list of the units offered for the current PID, with the stored unit
     * preselected.
     */
    private Dialog createUnitsDialog() {
        final String[] units = JniGetGpsPidUnitsArray();

        // Matching ignores case; if no entry matches, index stays 0 and the first unit is
        // preselected.
        int index = 0;
        for( int i =0; i < units.length;++i) {
            if (units[i].equalsIgnoreCase(m_pidUnits)) {
                index = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Units");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Removing rather than dismissing discards the managed dialog, so the next
                // showDialog builds a new one with the current unit list and selection.
                removeDialog(DIALOG_UNITS);
            }
        });
        builder.setSingleChoiceItems(units, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking a unit writes it to native at once and rebuilds the list; there is no
                // separate confirm step.
                m_pidUnits = units[which];
                removeDialog(DIALOG_UNITS);
                JniSetGpsUnits(m_pidUnits);
                layout();
            }
        });

        return builder.create();
    }

    /**
     * Offers the four value types; the choice is kept only in m_pidValueType and no JniCall is
     * made.
     */
    private Dialog createValuesDialog() {
        final String [] values = {
                "Current Value",
                "Minimum Value",
                "Maximum Value",
                "Average Value"
        };

        // The initial m_pidValueType of 0 matches no case, so the first entry is preselected.
        int index = 0;
        switch( m_pidValueType)
        {
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE:
                index = 0;
                break;
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:
                index = 1;
                break;
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX:
                index = 2;
                break;
            case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:
                index = 3;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Value Type");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeDialog(DIALOG_VALUES);
            }
        });
        builder.setSingleChoiceItems(values, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions 0 to 3 map back to type codes 4 to 7, the reverse of the switch above.
                switch( which )
                {
                    case 0:
                        m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE;
                        break;
                    case 1:
                        m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN;
                        break;
                    case 2:
                        m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX;
                        break;
                    case 3:
                        m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE;
                        break;
                }
                removeDialog(DIALOG_VALUES);
                layout();
            }
        });

        return builder.create();
    }

    /**
     * Builds the numeric entry dialog shared by the low, middle and high value rows.
     */
    private Dialog createColorValueDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Color Value");
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // Number keyboard with sign and decimal point, so fractional and negative values can be
        // entered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty or unparsable text throws NumberFormatException, which is swallowed:
                // nothing is written and the list is not rebuilt.
                try {
                    double value = Double.parseDouble(input.getText().toString());
                    // EditingId is read when Ok is pressed, not when the dialog was built; for
                    // example "-2.5" entered after tapping Low Value calls
                    // JniSetGpsMinValue(-2.5).
                    switch (EditingId) {
                        case ID_PID_MINVALUE:
                            JniSetGpsMinValue(value);
                            break;
                        case ID_PID_MIDVALUE:
                            JniSetGpsMidValue(value);
                            break;
                        case ID_PID_MAXVALUE:
                            JniSetGpsMaxValue(value);
                            break;
                    }
                    layout();
                }
                catch (NumberFormatException e)
                {

                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });

        return alert.create();
    }

    /**
     * Called the first time showDialog is used with an id, or again after removeDialog; the value
     * dialog is never removed, so a single instance is reused for all three value rows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_UNITS:
                return createUnitsDialog();
            case DIALOG_VALUES:
                return createValuesDialog();
            case DIALOG_COLOR_VALUE:
                return createColorValueDialog();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch( requestCode )
        {
            case ID_PID_NAME:
                if( resultCode == RESULT_OK ) {
                    // AddPidActivity returns its selection under the same key it was given; a
                    // result holding other than exactly one name is ignored.
                    String[] selectedPidNames = data.getStringArrayExtra("selectedPids");

                    if( selectedPidNames.length == 1 )
                    {
                        // name changed
                        m_pidName = selectedPidNames[0];
                        JniSetGpsPid(m_pidName);
                        layout();

                        // Set after layout(), so the checkbox shows it only through the layout()
                        // call in the shared case below.
                        m_usePID = true;
                    }
                }
                // falls through
            case ID_PID_MINCOLOR:
            // ID_PID_NAME reaches this branch by fall-through; setColorForId ignores that id, so
            // for it only layout() has any effect. A missing color extra reads as 0.
            case ID_PID_MIDCOLOR:
            case ID_PID_MAXCOLOR:
                if( resultCode == RESULT_OK )
                    setColorForId(requestCode, data.getIntExtra("selectedColor", 0));
                // Runs even when the child activity was cancelled, refreshing the list from
                // native.
                layout();
                break;
        }
    }

    /**
     * Enabling only sets the flag, and the stored name stays empty until a PID is picked.
     * Disabling also clears the native PID name, which is how the off state is stored and what
     * onCreate reads next time.
     */
    private void setUsePid(boolean use) {
        if( use) {
            m_usePID = true;
        } else {
            m_usePID = false;
            m_pidName = "";
            JniSetGpsPid(m_pidName);
        }
        layout();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean use) {
        setUsePid(use);
    }
}
