/*
 * Feeds an expandable list with PIDs grouped into named lists. Each group's name becomes its
 * header, and each PidInfo becomes a child row showing id with units, name and a status icon. The
 * icon is chosen from available, isLocked() and is_selected. In flat mode the group headers are
 * replaced by empty views, but the groups still exist. The list is held by reference, so changes
 * to it show up once the list is redrawn.
 */
package com.telnero.DashCommand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PidInfoAdapter extends BaseExpandableListAdapter
{
	private AppCompatActivity parentActivity = null;
	/**
	 * Outer index is the group and inner index is the child, matching the positions the list view
	 * passes in.
	 */
	ArrayList<NamedArrayList<PidInfo>> pidInfoList = null;
	/**
	 * Set by Flatten and cleared by Unflatten. It only affects group header views.
	 */
	private boolean m_isFlat = false;
	
	PidInfoAdapter(AppCompatActivity parent, ArrayList<NamedArrayList<PidInfo>> list)
	{
		super();
		parentActivity = parent;
		pidInfoList = list;		
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return pidInfoList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are not used to track rows. hasStableIds returns false to match.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
	    PidInfo current_pid_info = pidInfoList.get(groupPosition).get(childPosition);
	    
	    View cView = convertView; // reuse the recycled view when there is one
	    if (cView == null)
	    {
	        LayoutInflater inflater = parentActivity.getLayoutInflater();
	        cView = inflater.inflate(R.layout.label_sublabel_leftimage, null);
	    }
	    
	    TextView labelText = (TextView)cView.findViewById(R.id.label_text);
		labelText.setText(current_pid_info.PID + " " + current_pid_info.unitsStr);		

		TextView sublabelText = (TextView)cView.findViewById(R.id.sublabel_text);
		sublabelText.setText(current_pid_info.PID_name);
		
		// The chosen icon is written back into the PidInfo, so the object keeps the icon it was
		// last drawn with.
		if(current_pid_info.available && (current_pid_info.isLocked() == false) && current_pid_info.is_selected)
		{ 
			current_pid_info.iconResourceId = R.drawable.supported_selected;
		}
		else if(current_pid_info.available && (current_pid_info.isLocked() == false) && (current_pid_info.is_selected == false))
		{
			current_pid_info.iconResourceId = R.drawable.supported;
		}
		else if(current_pid_info.available && current_pid_info.isLocked() && current_pid_info.is_selected)
		{
			current_pid_info.iconResourceId = R.drawable.supported_locked_selected;
		}
		else if(current_pid_info.available && current_pid_info.isLocked() && (current_pid_info.is_selected == false))
		{
			current_pid_info.iconResourceId = R.drawable.supported_locked;
		}
		else if((current_pid_info.available == false) && (current_pid_info.isLocked() == false) && current_pid_info.is_selected)
		{
			current_pid_info.iconResourceId = R.drawable.unsupported_selected;
		}
		else if((current_pid_info.available == false) && (current_pid_info.isLocked() == false) && (current_pid_info.is_selected == false))
		{
			current_pid_info.iconResourceId = R.drawable.unsupported;
		}
		else if((current_pid_info.available == false) && current_pid_info.isLocked() && current_pid_info.is_selected)
		{
			current_pid_info.iconResourceId = R.drawable.unsupported_locked;
		}
		else if((current_pid_info.available == false) && current_pid_info.isLocked() && (current_pid_info.is_selected == false))
		{
			current_pid_info.iconResourceId = R.drawable.unsupported_locked;
		}

	
		ImageView iconImageView = (ImageView) cView.findViewById(R.id.image);
		// Every branch depends only on three booleans, so the icon is recomputed from current
		// state each time the row is drawn.
		iconImageView.setImageResource(current_pid_info.iconResourceId);
			
		return cView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return pidInfoList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return pidInfoList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// A bare view shows no header while the children stay in their groups. The change applies
		// the next time headers are drawn.
		if (m_isFlat)
			return new View(parentActivity);
		
		NamedArrayList<PidInfo> current_category = pidInfoList.get(groupPosition);
		
		LayoutInflater inflater = parentActivity.getLayoutInflater();
		// A new header view is inflated on every call, and convertView is not reused.
		View cView = inflater.inflate(R.layout.label_padded, null);

		TextView headerText = (TextView) cView.findViewById(R.id.label_text);
		headerText.setText(current_category.name);	
		return cView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows receive click events.
		return true;
	}

	public void Flatten() {		
		m_isFlat=true;
	}
	
	public void Unflatten() {		
		m_isFlat=false;
	}

}
