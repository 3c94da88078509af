/*
 * Supplies a ListView with data-log rows. Callers add PListDataRecordItem entries, each filled
 * from a flat string array. getView inflates one data_log_record_row per position and shows either
 * the English or the metric set of current, minimum, average and maximum values. The backing list
 * changes only through addItem, RemoveItem and Clear. None of them call notifyDataSetChanged, so a
 * visible list shows the change only after the caller triggers a refresh.
 */
package com.telnero.DashCommand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PListDataRecordAdapter extends BaseAdapter {

	private AppCompatActivity parentActivity;
	private ArrayList<PListDataRecordItem> items = new ArrayList<PListDataRecordItem>();

	PListDataRecordAdapter(AppCompatActivity activity){ 
		parentActivity = activity; 
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..getCount()-1.
	 */
	public void RemoveItem(int index){
		items.remove(index);
	}

	public void Clear(){
		items.clear();
	}

	public void addItem(PListDataRecordItem item){
		items.add(item);
	}

	/**
	 * This is a non-static inner class, so instances are created through an adapter instance, as
	 * in adapter.new PListDataRecordItem(...).
	 */
	public class PListDataRecordItem { 

		public String strUniqueID;
		public String strPidName; 
		public String strUnitsEnglish; 
		public String strValueEnglish;
		public String strValueMaxEnglish;	
		public String strValueAvgEnglish;
		public String strValueMinEnglish;			
		public String strUnitsMetric;
		public String strValueMetric;
		public String strValueMaxMetric;
		public String strValueAvgMetric;
		public String strValueMinMetric;
		public boolean useEnglish;
		public boolean isSameEnglishAndMetric;

		PListDataRecordItem(String[] values, int unitsIndex, int iDataRecordStringNEntries) { 
			UpdateValues(values, iDataRecordStringNEntries);

			// Only a unitsIndex of exactly 1 selects English units; any other value, including 0
			// or -1, selects metric.
			useEnglish = (unitsIndex == 1);

			// if same for English and metric, we can shorten the list.
			if(strUnitsEnglish.compareTo(strUnitsMetric)==0)
				isSameEnglishAndMetric=true;
			else
				isSameEnglishAndMetric=false;
		} 

		/**
		 * Reads twelve consecutive entries starting at the given offset. With an offset of 24,
		 * values[24] through values[35] are read, so the array must hold at least offset+12
		 * entries. The array stores minimum, average, maximum in that order for each unit system.
		 * This does not recompute isSameEnglishAndMetric, which is set only by the constructor.
		 */
		void UpdateValues(String[] values, int iDataRecordStringNEntries){

			int i = iDataRecordStringNEntries;

			strUniqueID = values[i+0]; 
			strPidName = values[i+1];
			strUnitsEnglish = values[i+2];
			strValueEnglish = values[i+3];
			strValueMinEnglish = values[i+4];
			strValueAvgEnglish = values[i+5];
			strValueMaxEnglish = values[i+6];
			strUnitsMetric = values[i+7];
			strValueMetric = values[i+8];
			strValueMinMetric = values[i+9];
			strValueAvgMetric = values[i+10];
			strValueMaxMetric = values[i+11];
		}
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem(int position) { return items.get(position); }

	/**
	 * Every row reports id 0, so row ids cannot tell items apart.
	 */
	@Override
	public long getItemId(int position) { return 0; }

	@Override
	public boolean isEnabled(int position) { return true; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PListDataRecordItem item = items.get(position);

		LayoutInflater inflater = parentActivity.getLayoutInflater();
		// A new row is inflated on every call and the passed-in convertView is never reused.
		// Inflating with a null parent means the root layout params of the row XML are not
		// applied.
		convertView = inflater.inflate(R.layout.data_log_record_row, null);

		((TextView)convertView.findViewById(R.id.pidname)).setText(item.strPidName);


		// Only the unit system chosen at construction is shown; isSameEnglishAndMetric plays no
		// part in rendering here.
		if(item.useEnglish){
			((TextView)convertView.findViewById(R.id.value)).setText(item.strValueEnglish);

			((TextView)convertView.findViewById(R.id.units)).setText(item.strUnitsEnglish);
			((TextView)convertView.findViewById(R.id.value_average)).setText(item.strValueAvgEnglish);
			((TextView)convertView.findViewById(R.id.value_max)).setText(item.strValueMaxEnglish);
			((TextView)convertView.findViewById(R.id.value_min)).setText(item.strValueMinEnglish);
		}
		else{
			((TextView)convertView.findViewById(R.id.value)).setText(item.strValueMetric);

			((TextView)convertView.findViewById(R.id.units)).setText(item.strUnitsMetric);
			((TextView)convertView.findViewById(R.id.value_average)).setText(item.strValueAvgMetric);
			((TextView)convertView.findViewById(R.id.value_max)).setText(item.strValueMaxMetric);
			((TextView)convertView.findViewById(R.id.value_min)).setText(item.strValueMinMetric);
		}

		// The flag is read on every getView call, so rows drawn after a change to it pick up the
		// new color.
		if(MainActivity.USE_CARBON_BACKGROUND){	
			((TextView)convertView.findViewById(R.id.value)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			((TextView)convertView.findViewById(R.id.value_min)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			((TextView)convertView.findViewById(R.id.value_average)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			((TextView)convertView.findViewById(R.id.value_max)).setTextColor(MainActivity.CARBON_TEXT_COLOR);	
			((TextView)convertView.findViewById(R.id.pidname)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			((TextView)convertView.findViewById(R.id.units)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
		}		

		return convertView;
	}
};
