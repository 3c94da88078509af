/*
 * Backs an expandable list of purchasable packages, grouped under their group descriptions.
 * addPriceInfo files each entry under the group whose description equals the given one, and adds a
 * new group at the end when none does, so groups keep the order they were first seen and entries
 * keep the order they were added. Two parallel lists hold the headers and the entries, and every
 * adapter callback indexes both with the same group position. Rows show the description with
 * either the price or "Purchased", and isChildSelectable lets only purchasable entries be picked.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Purchasable features: one group per group description, in the order first added, and under each
 * group its packages with description and price. Purchased packages show "Purchased" instead of
 * the price, and packages that are not purchasable cannot be selected.
 */
public class PriceListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Every field is set once in the constructor and has no setter. Only the description, the
	 * price and the two flags change what the list shows or allows.
	 */
	public static class PriceInfo
	{
		private String m_featureType;
		private String m_modelYears;
		private String m_productId;
		private String m_description;
		private String m_price;
		private boolean m_isPurchased;
		private boolean m_purchasable;

		PriceInfo(String featureType, String modelYears, String productId, String description, String price, boolean isPurchased, boolean purchasable)
		{
			m_featureType = featureType;
			m_modelYears = modelYears;
			m_productId = productId;
			m_description = description;
			m_price = price;
			m_isPurchased = isPurchased;
			m_purchasable = purchasable;
		}

		public String getFeatureType() { return m_featureType; }
		public String getModelYears() { return m_modelYears; }
		public String getProductId() { return m_productId; }
		public String getDescription() { return m_description; }
		public String getPrice() { return m_price; }
		public boolean getIsPurchased() { return m_isPurchased; }
	}

	private Context m_context = null;
	/**
	 * Entry i here is the header of group i in m_groups. addPriceInfo and clear always change both
	 * lists together, so their sizes stay equal.
	 */
	private ArrayList<String> m_groupDescriptions = new ArrayList<String>();
	private ArrayList<ArrayList<PriceInfo>> m_groups = new ArrayList<ArrayList<PriceInfo>>();

	public PriceListAdapter(Context context)
	{
		super();
		m_context = context;
	}

	public void addPriceInfo(String groupDescription, String featureType, String modelYears, String productId,
							 String description, String price, boolean isPurchased, boolean purchasable)
	{
		// indexOf compares with equals, so a repeated description, or a repeated null, joins the
		// group that already exists. For example, adding "A", "B", "A" gives group A with two
		// entries and group B with one.
		int group = m_groupDescriptions.indexOf(groupDescription);
		if (group == -1)
		{
			m_groupDescriptions.add(groupDescription);
			m_groups.add(new ArrayList<PriceInfo>());
			group = m_groups.size() - 1;
		}
		m_groups.get(group).add(new PriceInfo(featureType, modelYears, productId, description, price, isPurchased, purchasable));
	}

	public void clear()
	{
		m_groupDescriptions.clear();
		m_groups.clear();
	}

	public PriceInfo getChildPriceInfo(int groupPosition, int childPosition)
	{
		// A position out of range throws IndexOutOfBoundsException from the ArrayList; it never
		// returns null.
		return m_groups.get(groupPosition).get(childPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildPriceInfo(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so children in different groups share ids; hasStableIds returns
		// false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		PriceInfo pi = getChildPriceInfo(groupPosition, childPosition);

		View cView = convertView; // reuse the recycled view when there is one
		if (cView == null)
		{
			cView = LayoutInflater.from(m_context).inflate(R.layout.label_rightlabel, null);
		}

		TextView labelText = (TextView)cView.findViewById(R.id.label_text);
		labelText.setText(pi.getDescription());

		TextView priceText = (TextView)cView.findViewById(R.id.label_rightlabel);
		// A purchased entry shows "Purchased" even when it still has a price.
		priceText.setText(pi.getIsPurchased() ? "Purchased" : pi.getPrice());

		return cView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return m_groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return m_groupDescriptions.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return m_groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View cView = convertView;
		if (cView == null)
		{
			cView = LayoutInflater.from(m_context).inflate(R.layout.label_padded, null);
		}

		TextView headerText = (TextView) cView.findViewById(R.id.label_text);
		headerText.setText(m_groupDescriptions.get(groupPosition));
		return cView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Reads the private flag directly, which Java allows from the enclosing class; PriceInfo
		// has no getter for it.
		return getChildPriceInfo(groupPosition, childPosition).m_purchasable;
	}
}
