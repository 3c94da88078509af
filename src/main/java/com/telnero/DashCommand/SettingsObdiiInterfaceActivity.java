/*
 * Lists the OBD-II interface types supplied by a JniCall as radio rows, marks the one MainActivity
 * has saved, and saves a new choice when a row is tapped or its radio is checked. onCreate fetches
 * the interface data once. AddListItems and the handlers read it as three parallel String arrays,
 * keys, names and footers, so a row position indexes all three. One label row follows the
 * interfaces, and tapping it opens a URL from another JniCall.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SettingsObdiiInterfaceActivity extends PPE_Activity implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private ListView listView = null;
	private Object[] obdiiInterfaces = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MenuItem hideItem = item;
		int id = hideItem.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		obdiiInterfaces = (Object[]) MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_OBDII_INTERFACE_STRINGS,
				new Object[] { new Boolean(false) });

		setContentView(R.layout.list_plain);

		listView = (ListView) findViewById(R.id.list);
		PListAdapter adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);

		if (MainActivity.USE_CARBON_BACKGROUND) {
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}

		AddListItems(adapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	private void AddListItems(PListAdapter adapter) {
		String CurrentObdiiInputType = MainActivity.GetObdiiInputType();

		// Index 0 holds the keys saved as the input type, index 1 the row titles and index 2 the
		// sublabels. names and footers must be at least as long as keys.
		String[] keys = (String[]) obdiiInterfaces[0];
		String[] names = (String[]) obdiiInterfaces[1];
		String[] footers = (String[]) obdiiInterfaces[2];

		for (int i = 0; i < keys.length; i++) 
		{
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO, names[i],
					footers[i], CurrentObdiiInputType.equals(keys[i])));
		}

		String orderString = (String) MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_COMPATIBLE_HARDWARE_DISPLAY_TEXT, null);
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, orderString));
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		String[] keys = (String[]) obdiiInterfaces[0];
		// Position keys.length is the label row added last by AddListItems, not an interface.
		if (pos == keys.length) {
			String storeUrl = (String) MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_COMPATIBLE_HARDWARE_URL, null);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
		} else {
			MainActivity.SaveObdiiInputType(keys[pos]);
			PListAdapter adapter = (PListAdapter) listView.getAdapter();
			adapter.RadioSelected(pos);

		}

	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String[] keys = (String[]) obdiiInterfaces[0];
		// The tag is used as the position into keys, the same as pos in onItemClick.
		int pos = (Integer) buttonView.getTag();
		MainActivity.SaveObdiiInputType(keys[pos]);
		PListAdapter adapter = (PListAdapter) listView.getAdapter();
		adapter.RadioSelected(pos);
	}

}
