/*
 * Feeds an Android list with rows built from PListItem objects. The rows are kept in order in one
 * list, and getView inflates a different layout for each item type, fills in its texts, images and
 * check state, and can recolor text for the carbon background. Radio selection lives in each
 * item's checked flag, and an optional outside RadioButton stands for the position just past the
 * last row. Dashboard thumbnails are fetched on UrlImageThread and sent back as RowToImage through
 * ListAdapterHandler. The handler applies a result only if that row still holds the same item. The
 * add, remove and clear methods do not redraw, so callers must call notifyDataSetChanged
 * themselves.
 */
package com.telnero.DashCommand;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Supplies the BaseAdapter contract (getCount, getItem, getItemId, getView) over the items list,
 * where list index equals row position.
 */
public class PListAdapter extends BaseAdapter {
	/**
	 * Row order is list order, so removing an entry shifts every later position down by one. That
	 * shift is why image results are checked by item identity and not only by row.
	 */
	private ArrayList<PListItem> items = new ArrayList<PListItem>();
	/**
	 * Used for the layout inflater and also cast to View.OnClickListener for vehicle images and
	 * footer buttons, so the activity must implement that interface when those row types are
	 * shown.
	 */
	private AppCompatActivity parentActivity;
	/**
	 * Treated as living at position getCount(), one past the last row, by RadioSelected.
	 */
	private RadioButton extraRadioButton = null; // For a 3rd radio button ("no
													// option" option)
	public ListAdapterHandler handler = null;
	/**
	 * Read only by the dashboard row, to choose between the label4Text "views" text and the
	 * label3Text "downloads" text.
	 */
	private boolean useViews = false; // When showing shared dashboards, use
										// "views" instead of downloads
	public boolean Colorize = true; // If true, then colorize the text for any
									// carbon background
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;

	/**
	 * Values are compared with PListItem.getType() and stored as each row view's tag. They are
	 * distinct but not contiguous, so they must not be used as array indexes.
	 */
	public static final int ITEM_TYPE_HEADER = 0;
	public static final int ITEM_TYPE_LABEL = 1;
	public static final int ITEM_TYPE_LABEL_CHECKBOX = 2;
	public static final int ITEM_TYPE_LABEL_SUBLABEL = 3;
	public static final int ITEM_TYPE_LABEL_RIGHTLABEL = 4;
	public static final int ITEM_TYPE_VIEW_DASHBOARD = 5;
	public static final int ITEM_TYPE_LABEL_RADIO = 6;
	public static final int ITEM_TYPE_PID_CHECKBOX = 7;
	public static final int ITEM_TYPE_LABEL_SUBLABEL_HINT = 8;
	public static final int ITEM_TYPE_VEHICLE_DESCRIPTION = 10;
	public static final int ITEM_TYPE_VEHICLE_SELECTION = 11;
	public static final int ITEM_TYPE_3LABEL_RIGHTIMAGE = 12;
	public static final int ITEM_TYPE_LABEL_RIGHTIMAGE = 13;
	public static final int ITEM_TYPE_DATA_LOG_OVERVIEW = 14;
	public static final int ITEM_TYPE_LABEL_SUBLABEL_RADIO = 15;
	public static final int ITEM_TYPE_4LABEL_RIGHTIMAGE = 18;
	public static final int ITEM_TYPE_LIST_FOOTER_2_BUTTON = 19;
	public static final int ITEM_TYPE_LABEL_SUBLABEL_RADIO_DIALOG = 20;
	public static final int ITEM_TYPE_LABEL_DIALOG = 21;
	public static final int ITEM_TYPE_LABEL_RIGHTLABEL_RADIO = 22;
	public static final int ITEM_TYPE_LABEL_RIGHTCOLOR = 23;
	public static final int ITEM_TYPE_4LABEL = 24;
	public static final int ITEM_TYPE_LABEL_RIGHTLABEL_LEFTIMAGE = 17;

	/**
	 * The handler is created here with no Looper argument, so it binds to the constructing
	 * thread's Looper. The adapter must therefore be built on the UI thread for image updates to
	 * touch views safely.
	 */
	public PListAdapter(AppCompatActivity parentActivity) {
		this.parentActivity = parentActivity;
		handler = new ListAdapterHandler(this);
	}

	/*****************************************************************************************
	 * Modify how the view will be displayed
	 *****************************************************************************************/
	public void UseDashboardViews(boolean view) {
		// Does not redraw, so the new text appears only when dashboard rows are next bound.
		useViews = view;
	}

	/*****************************************************************************************
	 * Add an external radio button to be used for the radio tracking
	 *****************************************************************************************/
	public void RadioSetExtra(RadioButton rb) {
		// Only the reference is stored; the button's checked state changes only inside
		// RadioSelected.
		extraRadioButton = rb;
	}

	/**
	 * Attached to every row CheckBox and RadioButton in getView. Each button's tag holds its row
	 * position as an Integer, so the listener can find which row fired.
	 */
	public void SetOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

	/*****************************************************************************************
	 * Which item type can hold a radio button?
	 *****************************************************************************************/
	private boolean IsRadioType(PListItem pli) {
		// Only these five types take part in radio selection; checked flags on other types are
		// left alone by RadioSelected and setChecked.
		return (pli.getType() == ITEM_TYPE_LABEL_RADIO
				|| pli.getType() == ITEM_TYPE_LABEL_SUBLABEL_RADIO
                || pli.getType() == ITEM_TYPE_LABEL_SUBLABEL_RADIO_DIALOG
                || pli.getType() == ITEM_TYPE_VEHICLE_SELECTION
                || pli.getType() == ITEM_TYPE_LABEL_RIGHTLABEL_RADIO);
	}

	/*****************************************************************************************
	 * Return the currently selected radio button position. -1 means none is
	 * selected
	 *****************************************************************************************/
	public int GetSelectedRadioPosition() {
		// Returns the first checked radio row in list order, so if setChecked has left several
		// checked, the lowest index wins. The extra button is never reported, and -1 means no list
		// row is checked.
		for (int i = 0; i < this.getCount(); i++) {
			PListItem pli = (PListItem) getItem(i);

			if (IsRadioType(pli) && pli.checked)
				return i;
		}

		return -1;
	}

	/*****************************************************************************************
	 * Keep track of which radio button was pushed last for gathering the state
	 * later
	 *****************************************************************************************/
	public void RadioSelected(int position) {
		// Makes the selection exclusive: every radio row except the one at position is cleared.
		// For example, with 3 rows and position 3, no list row stays checked and the extra button
		// becomes checked.
		boolean onExtraButton = false;

		for (int i = 0; i < getCount(); i++) {
			PListItem pli = (PListItem) getItem(i);

			if (IsRadioType(pli)) {
				if (i == position)
					pli.checked = true;
				else
					pli.checked = false;
			}
		}

		// If there is an extra "None" radio button, update its state as well
		if (extraRadioButton != null) {
			// The extra button counts as selected only when position equals getCount(); any other
			// position unchecks it.
			if (position == getCount()) // We're on the extra radio button
				onExtraButton = true;

			extraRadioButton.setChecked(onExtraButton);
		}

		// Needed because only the item flags changed; the visible RadioButtons update only when
		// getView rebinds them.
		notifyDataSetChanged(); // Redraw the list in case there are visual
								// changes to make
	}

	/**
	 * Unlike RadioSelected, this leaves other rows untouched, so it can produce several checked
	 * radio rows. Non-radio items are ignored but still trigger a redraw, and an out-of-range
	 * position throws from ArrayList.get.
	 */
	public void setChecked(int position, boolean isChecked) {
		PListItem pli = (PListItem) getItem(position);

		if (IsRadioType(pli))
			pli.checked = isChecked;

		notifyDataSetChanged(); // Redraw the list in case there are visual
								// changes to make
	}

	/*****************************************************************************************
	 * Thumbnails are retrieved via a background thread, which sends back the
	 * resulting image and the row to update. This function will do that work
	 * and will need to be done via the handler
	 *****************************************************************************************/
	public void UpdateRowImage(int row, Bitmap bmp) {
		// Runs on the handler's thread after ListAdapterHandler has checked that the row still
		// holds the requesting item. Storing the bitmap on the item makes later getView calls show
		// it instead of starting another download.
		PListItem pli = (PListItem) getItem(row);

		pli.image = bmp;
		notifyDataSetChanged();
	}

	/*****************************************************************************************
	 * Allow the underlying data structure to be modified
	 *****************************************************************************************/
	public void RemoveItem(int position) {
		// Later items shift down one position; a thumbnail download still in flight for a shifted
		// row is then dropped by the handler's identity check.
		items.remove(position);
	}

	/**
	 * No redraw is triggered; pending thumbnail results for old rows fail the handler's row-count
	 * or identity check and are dropped.
	 */
	public void Clear() {
		items.clear();
	}

	public void addItem(PListItem item) {
		this.items.add(item);
	}

	/**
	 * No uniqueness check is made; with duplicate ids, getItemById returns the earliest one.
	 */
	public void addItemWithId(PListItem item, long id) {
		item.id = id;
		this.items.add(item);
	}

	// Accessor functions
	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions at or past the end report disabled instead of throwing; otherwise the item's
		// own isEnabled flag decides.
		return position < items.size() ? items.get(position).isEnabled : false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0..getCount()-1, like every
		// position-based method here.
		return items.get(position);
	}

	/**
	 * Linear scan that returns the first item with a matching id, or null when none matches.
	 */
	public Object getItemById(long id) {
		PListItem item;

		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);

			if (item.id == id)
				return item;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the id stored on the item, not the position, so ids follow items when rows are
		// removed.
		return items.get(position).id;
	}

	/**
	 * Reuses convertView only when its tag shows it was built for the same item type, then binds
	 * this item's fields into it. The matching type tag is written on the way out.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PListItem item = items.get(position);

		// Recycle existing view if possible and if the types match
		if (convertView != null) {
			// Each type inflates a different layout, so a recycled view from another type would
			// lack the ids looked up below. Discarding it forces a fresh inflate for this type.
			if (item.getType() != (Integer) convertView.getTag())
				convertView = null;
		}

		switch (item.getType()) {
		case PListAdapter.ITEM_TYPE_HEADER:
			// The header layout's root is itself a TextView, so the whole row view is cast and
			// given the label text.
			if (convertView == null)
				convertView = (TextView) parentActivity.getLayoutInflater().inflate(R.layout.list_header, null);
			((TextView) convertView).setText(item.labelText);
			((TextView) convertView).setTextColor(Color.WHITE);
			break;

		case PListAdapter.ITEM_TYPE_LABEL:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate(R.layout.label, null);

			((TextView) convertView.findViewById(R.id.label_text)).setHint(item.label2Text);
			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);

			// Hint text comes from label2Text; both text colors change only when the carbon
			// background and Colorize are on.
			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text))
						.setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label_text))
						.setHintTextColor(Color.GRAY);
			}
			break;

		// Before the check state is restored, the listener is removed so setChecked on a recycled
		// view does not fire a callback. The listener is then re-attached and the tag updated to
		// the current position.
		case PListAdapter.ITEM_TYPE_LABEL_CHECKBOX:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_checkbox, null);

			((TextView) convertView.findViewById(R.id.label_checkbox_text))
					.setText(item.labelText);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize)
				((TextView) convertView
						.findViewById(R.id.label_checkbox_text))
						.setTextColor(MainActivity.CARBON_TEXT_COLOR);

			((CheckBox) convertView.findViewById(R.id.label_checkbox_check)).setOnCheckedChangeListener(null);
			((CheckBox) convertView.findViewById(R.id.label_checkbox_check)).setChecked(item.checked);
			((CheckBox) convertView.findViewById(R.id.label_checkbox_check)).setOnCheckedChangeListener(onCheckedChangeListener);
			((CheckBox) convertView.findViewById(R.id.label_checkbox_check)).setTag(new Integer(position));
			break;

		case PListAdapter.ITEM_TYPE_LABEL_SUBLABEL:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_sublabel, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setText(item.label2Text);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}

			// Forces a top padding of 30 pixels on every bind, overriding the layout's own top
			// padding while keeping the other three sides.
			convertView.setPadding(convertView.getPaddingLeft(), 30, convertView.getPaddingRight(),convertView.getPaddingBottom());
			break;

		case PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL:
			if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_rightlabel, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.label_rightlabel)).setText(item.label2Text);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label_rightlabel)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		case PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL_LEFTIMAGE:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_rightlabel_leftimage, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.label_rightlabel)).setText(item.label2Text);

			// The checkbox here is only a drawable chosen from item.checked; it has no listener,
			// so toggling is left to the list's own item handling.
			if (item.checked)
				((ImageView) convertView.findViewById(R.id.image)) .setImageResource(R.drawable.checkbox_on_background);
			else
				((ImageView) convertView.findViewById(R.id.image)) .setImageResource(R.drawable.checkbox_off_background);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		case PListAdapter.ITEM_TYPE_VIEW_DASHBOARD:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.view_dashboards_cell, null);

			// While the item has no bitmap, each bind starts a new UrlImageThread for this
			// position. The result arrives later through the handler and UpdateRowImage.
			if (item.image != null) // Already downloaded the image
				((ImageView) convertView.findViewById(R.id.dashboard_thumbnail)).setImageBitmap(item.image);
			else
				(new UrlImageThread(this, item.imageUrl, position)).start();

			((TextView) convertView.findViewById(R.id.dashboard_title)) .setText(item.dashTitle);
			if (MainActivity.USE_CARBON_BACKGROUND && Colorize)
				((TextView) convertView.findViewById(R.id.dashboard_title)).setTextColor(MainActivity.CARBON_TEXT_COLOR);

			((RatingBar) convertView.findViewById(R.id.dashboard_rating)).setRating(item.float1);

			// useViews picks the view count from label4Text; otherwise the download count comes
			// from label3Text.
			if (useViews)
				((TextView) convertView.findViewById(R.id.dashboard_downloads)).setText(item.label4Text + " views");
			else
				((TextView) convertView.findViewById(R.id.dashboard_downloads)).setText(item.label3Text + " downloads");

			((TextView) convertView.findViewById(R.id.dashboard_date))
					.setText(new SimpleDateFormat("MMM d, yyyy").format(new Date(item.long1)));
			((TextView) convertView.findViewById(R.id.dashboard_size)).setText(item.dashSize);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.dashboard_date)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.dashboard_size)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Same listener-off, set, listener-on, tag order as the checkbox row, so restoring state
		// never reports a false user change.
		case PListAdapter.ITEM_TYPE_LABEL_RADIO:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_radio, null);

			((TextView) convertView.findViewById(R.id.label)).setText(item.labelText);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize)
				((TextView) convertView .findViewById(R.id.label)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);

			((RadioButton) convertView .findViewById(R.id.radio)) .setOnCheckedChangeListener(null);
			((RadioButton) convertView .findViewById(R.id.radio)) .setChecked(item.checked);
			((RadioButton) convertView .findViewById(R.id.radio)) .setOnCheckedChangeListener(onCheckedChangeListener);
			((RadioButton) convertView .findViewById(R.id.radio)) .setTag(Integer.valueOf(position));
			break;

		// Uses the left-image sublabel layout and draws check state as a drawable chosen from
		// item.checked, as the left-image label row does.
		case PListAdapter.ITEM_TYPE_PID_CHECKBOX:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate( R.layout.label_sublabel_leftimage, null);

			((TextView) convertView.findViewById(R.id.label_text)) .setText(item.labelText);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setText(item.label2Text);

			if (item.checked)
				((ImageView) convertView.findViewById(R.id.image)) .setImageResource(R.drawable.checkbox_on_background);
			else
				((ImageView) convertView.findViewById(R.id.image)) .setImageResource(R.drawable.checkbox_off_background);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Shares the sublabel layout but overrides sizes to 14 and 22 scaled pixels and greys the
		// value. The grey is replaced when carbon colorizing is on.
		case PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_sublabel, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.label_text)).setTextSize(14);

			((TextView) convertView.findViewById(R.id.sublabel_text)).setHint(item.hint);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setText(item.label2Text);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setTextSize(22);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(0xFF808080);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Vehicle rows hide the radio that the shared layout contains. They get a white background
		// unless carbon colorizing is on, and send image clicks to the activity.
		case PListAdapter.ITEM_TYPE_VEHICLE_DESCRIPTION:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.vehicle_description_row, null);

			// Type-matched recycling keeps this hidden radio from reaching a selection row, which
			// never resets visibility itself.
			convertView.findViewById(R.id.radio).setVisibility(View.GONE);

			if (!MainActivity.USE_CARBON_BACKGROUND || !Colorize)
				convertView.setBackgroundResource(R.layout.white_background_drawable);

			((ImageView) convertView.findViewById(R.id.vehicle_image)).setOnClickListener((View.OnClickListener) parentActivity);
			((ImageView) convertView.findViewById(R.id.vehicle_image)).setBackgroundColor(0xFFBBBBBB);

			// Uses the add icon as a placeholder when the item has no bitmap.
			if (item.image != null)
				((ImageView) convertView.findViewById(R.id.vehicle_image)).setImageBitmap(item.image);
			else
				((ImageView) convertView.findViewById(R.id.vehicle_image)).setImageResource(R.drawable.ic_menu_add);

			((TextView) convertView.findViewById(R.id.year_make)) .setText(item.labelText + " " + item.label2Text);
			((TextView) convertView.findViewById(R.id.year_make)) .setTextColor(0xFF000000);
			((TextView) convertView.findViewById(R.id.model)).setTextColor(0xFF000000);
			((TextView) convertView.findViewById(R.id.model)).setText(item.label3Text);
			((TextView) convertView.findViewById(R.id.type)).setText(item.label4Text);
			((TextView) convertView.findViewById(R.id.type)).setTextColor(0xFF000000);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.year_make)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.model)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.type)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Same layout as the description row but with a live radio button bound like the other
		// radio rows, and a white image background.
		case PListAdapter.ITEM_TYPE_VEHICLE_SELECTION:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.vehicle_description_row, null);

			((ImageView) convertView.findViewById(R.id.vehicle_image)).setBackgroundColor(0xFFFFFFFF);

			if (item.image != null)
				((ImageView) convertView.findViewById(R.id.vehicle_image)).setImageBitmap(item.image);
			else
				((ImageView) convertView.findViewById(R.id.vehicle_image)).setImageResource(R.drawable.ic_menu_add);

			((TextView) convertView.findViewById(R.id.year_make)) .setText(item.labelText + " " + item.label2Text);
			((TextView) convertView.findViewById(R.id.model)).setText(item.label3Text);
			((TextView) convertView.findViewById(R.id.type)).setText(item.label4Text);
			((RadioButton) convertView.findViewById(R.id.radio)).setOnCheckedChangeListener(null);
			((RadioButton) convertView.findViewById(R.id.radio)).setChecked(item.checked);
			((RadioButton) convertView.findViewById(R.id.radio)).setOnCheckedChangeListener(onCheckedChangeListener);
			((RadioButton) convertView.findViewById(R.id.radio)).setTag(Integer.valueOf(position));

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.year_make)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.model)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.type)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Three text fields plus a fixed drawable named by imageResource.
		case PListAdapter.ITEM_TYPE_3LABEL_RIGHTIMAGE: // 3 labels with icon on
														// the right
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_2sublabel_rightimage, null);

			((TextView) convertView.findViewById(R.id.label1_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.label2_text)).setText(item.label2Text);
			((TextView) convertView.findViewById(R.id.label3_text)).setText(item.label3Text);

			((ImageView) convertView.findViewById(R.id.image)).setImageResource(item.imageResource);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label1_text)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label2_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label3_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// A single label with a drawable from imageResource.
		case PListAdapter.ITEM_TYPE_LABEL_RIGHTIMAGE: // label with icon on right
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_rightimage, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);

			((ImageView) convertView.findViewById(R.id.image)) .setImageResource(item.imageResource);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Shows name, timestamp and duration texts in the same fields that other rows call
		// labelText, label2Text and label3Text.
		case PListAdapter.ITEM_TYPE_DATA_LOG_OVERVIEW:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate( R.layout.data_log_overview_row, null);

			((TextView) convertView.findViewById(R.id.filename)) .setText(item.labelText);
			((TextView) convertView.findViewById(R.id.timestamp)) .setText(item.label2Text);
			((TextView) convertView.findViewById(R.id.duration)) .setText(item.label3Text);

			((ImageView) convertView.findViewById(R.id.image)) .setImageResource(item.imageResource);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.filename)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.timestamp)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.duration)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Radio row with two labels, bound in the same listener-safe order as the other radio
		// rows.
		case PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_sublabel_radio, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setText(item.label2Text);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}

			((RadioButton) convertView .findViewById(R.id.radio)).setOnCheckedChangeListener(null);
			((RadioButton) convertView .findViewById(R.id.radio)).setChecked(item.checked);
			((RadioButton) convertView .findViewById(R.id.radio)) .setOnCheckedChangeListener(onCheckedChangeListener);
			((RadioButton) convertView .findViewById(R.id.radio)).setTag(Integer.valueOf(position));
			break;

		// Both four-label types share binding. The layout chosen at inflate differs, and only the
		// right-image type sets an image, since only that layout is given one here.
		case PListAdapter.ITEM_TYPE_4LABEL:
		case PListAdapter.ITEM_TYPE_4LABEL_RIGHTIMAGE:
			if (item.getType() == PListAdapter.ITEM_TYPE_4LABEL && convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate( R.layout.labels4, null);
			else if (item.getType() == PListAdapter.ITEM_TYPE_4LABEL_RIGHTIMAGE && convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate( R.layout.label_3sublabel_rightimage, null);

			((TextView) convertView.findViewById(R.id.label1_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.label2_text)).setText(item.label2Text);
			((TextView) convertView.findViewById(R.id.label3_text)).setText(item.label3Text);
			((TextView) convertView.findViewById(R.id.label4_text)).setText(item.label4Text);

			if (item.getType() == PListAdapter.ITEM_TYPE_4LABEL_RIGHTIMAGE)
				((ImageView) convertView.findViewById(R.id.image)).setImageResource(item.imageResource);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label1_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label2_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label3_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.label4_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Both buttons carry the same row position as tag and report clicks to the activity, which
		// must implement View.OnClickListener.
		case PListAdapter.ITEM_TYPE_LIST_FOOTER_2_BUTTON:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.list_footer_2_buttons, null);

			((Button) convertView.findViewById(R.id.list_footer_button1)) .setOnClickListener((View.OnClickListener) parentActivity);
			((Button) convertView.findViewById(R.id.list_footer_button1)).setTag(Integer.valueOf(position));
			((Button) convertView.findViewById(R.id.list_footer_button1)).setText(item.labelText);

			((Button) convertView.findViewById(R.id.list_footer_button2)).setOnClickListener((View.OnClickListener) parentActivity);
			((Button) convertView.findViewById(R.id.list_footer_button2)).setTag(Integer.valueOf(position));
			((Button) convertView.findViewById(R.id.list_footer_button2)).setText(item.label2Text);
			break;

		// Same binding as the sublabel radio row but with its own dialog layout.
		case PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO_DIALOG:
			if (convertView == null)
				convertView = parentActivity.getLayoutInflater().inflate( R.layout.label_sublabel_radio_dialog, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.sublabel_text)).setText(item.label2Text);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView.findViewById(R.id.sublabel_text)).setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}

			((RadioButton) convertView .findViewById(R.id.radio)).setOnCheckedChangeListener(null);
			((RadioButton) convertView .findViewById(R.id.radio)).setChecked(item.checked);
			((RadioButton) convertView .findViewById(R.id.radio)) .setOnCheckedChangeListener(onCheckedChangeListener);
			((RadioButton) convertView .findViewById(R.id.radio)).setTag(Integer.valueOf(position));
			break;

		// As with the plain label row, label2Text serves as the hint shown when labelText is
		// empty.
		case PListAdapter.ITEM_TYPE_LABEL_DIALOG:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_dialog, null);

			((TextView) convertView.findViewById(R.id.label_text)).setHint(item.label2Text);
			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;

		// Radio row with a right-hand label, bound with the listener detached while the check
		// state is restored.
		case PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL_RADIO:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_rightlabel_radio, null);

			((TextView) convertView.findViewById(R.id.label)).setText(item.labelText);
			((TextView) convertView.findViewById(R.id.label_rightlabel)).setText(item.label2Text);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView .findViewById(R.id.label_text)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
				((TextView) convertView .findViewById(R.id.label_rightlabel)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}

			((RadioButton) convertView .findViewById(R.id.radio)).setOnCheckedChangeListener(null);
			((RadioButton) convertView .findViewById(R.id.radio)).setChecked(item.checked);
			((RadioButton) convertView .findViewById(R.id.radio)).setOnCheckedChangeListener(onCheckedChangeListener);
			((RadioButton) convertView .findViewById(R.id.radio)).setTag(Integer.valueOf(position));
			break;

		// Reuses the right-image layout but treats imageResource as a color value. The image is
		// resized to 90 pixels wide and filled with that color instead of a drawable.
		case PListAdapter.ITEM_TYPE_LABEL_RIGHTCOLOR:
            if(convertView == null)
                convertView = parentActivity.getLayoutInflater().inflate(R.layout.label_rightimage, null);

			((TextView) convertView.findViewById(R.id.label_text)).setText(item.labelText);
			((ImageView) convertView.findViewById(R.id.image)).setLayoutParams(new LinearLayout.LayoutParams(90, LinearLayout.LayoutParams.FILL_PARENT));
			((ImageView) convertView.findViewById(R.id.image)) .setBackgroundColor(item.imageResource);

			if (MainActivity.USE_CARBON_BACKGROUND && Colorize) {
				((TextView) convertView.findViewById(R.id.label_text)) .setTextColor(MainActivity.CARBON_TEXT_COLOR);
			}
			break;
		}

        // Stores the type as an autoboxed Integer, the value the recycle check compares against on
        // the next call.
        convertView.setTag(item.getType()); // save what type of view this is

		return convertView;
	}

	/*****************************************************************************************
	 * Managing thumbnails with a thread and message queue to avoid collisions
	 * while updating the list
	 *****************************************************************************************/
	public class UrlImageThread extends Thread {
		private PListAdapter parentClass = null;
		private String imageUrl = null;
		private int row = 0;
		private PListItem item = null;

		public UrlImageThread(PListAdapter parentClass_, String url_, int row_) {
			this.parentClass = parentClass_;
			this.imageUrl = url_;
			this.row = row_;
			// Captures the item now so the handler can later tell whether the row still holds it
			// after removals or clears.
			this.item = (PListItem) parentClass_.getItem(row_);
		}

		/**
		 * Connects, decodes the stream into a Bitmap, and posts it. BitmapFactory.decodeStream
		 * returns null for undecodable data, and a null image makes the next bind start another
		 * download.
		 */
		public void run() {
			try {
				URL url = new URL(imageUrl);
				URLConnection ucon = url.openConnection();
				ucon.connect();

				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				Bitmap bmp;
				// The finally block closes both streams whether or not decoding throws.
				try {
					bmp = BitmapFactory.decodeStream(bis);
				} finally {
					bis.close();
					is.close();
				}

				// Send row and image via thread
				Message msg = parentClass.handler.obtainMessage();
				// The message is delivered on the handler's Looper thread, where it is safe to
				// change items and call notifyDataSetChanged.
				msg.what = ListAdapterHandler.ACTION_UPDATE_IMAGE;
				// RowToImage is an inner class, so it is created through the adapter instance;
				// item is set separately because the constructor does not take it.
				RowToImage rti = parentClass.new RowToImage(row, bmp);
				rti.item = item;
				msg.obj = rti;
				parentClass.handler.sendMessage(msg);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*****************************************************************************************
	 * Contains a row and bitmap for send back to the main thread for drawing
	 *****************************************************************************************/
	class RowToImage {
		/**
		 * Row position at the moment the download was started; it may no longer match that item.
		 */
		public int row = 0;
		public Bitmap bmp;
		/**
		 * The item that asked for the image, compared by reference in the handler.
		 */
		public PListItem item;
		
		RowToImage(int row_, Bitmap bmp_){
			this.row = row_;
			this.bmp = bmp_;
		}
	}
	
	/*****************************************************************************************
	 * Handler to updates from background threads (eg - image downloads)
	 *****************************************************************************************/
	class ListAdapterHandler extends Handler {
        /**
         * The only message code this handler reacts to; other codes are ignored.
         */
        public static final int ACTION_UPDATE_IMAGE = 1;
		/**
		 * The adapter whose rows are checked and updated.
		 */
		private PListAdapter parentClass = null;
		
		public ListAdapterHandler(PListAdapter parentClass) {
			this.parentClass = parentClass;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the Looper thread the handler was created on.
			if (msg.what == ACTION_UPDATE_IMAGE){
				RowToImage obj = (RowToImage) msg.obj;

				// Applies the image only if the row still exists and holds the same item. For
				// example, if a thread starts for row 4 holding item A and RemoveItem(2) moves A
				// to row 3, row 4 now holds another item, the check fails, and the bitmap is
				// dropped.
				if (obj.row < parentClass.getCount() && parentClass.getItem(obj.row) == obj.item)
					parentClass.UpdateRowImage(obj.row, obj.bmp);
			}
		}
	}
}
