/*
 * Shows a checkbox and an icon for each active special request and writes each check straight into
 * a boolean array the caller passes in. Row i shows request number specialRequestActive[i] from
 * QueueConfig's name list; that number also indexes the boolean array and picks the icon drawable.
 * After each toggle the empty hook doOnCheckedChange runs, so a subclass can react to it.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueConfig;

public class SpecialRequestAdapter extends BaseAdapter {

	private Context context;
	private String[] specialRequestList;
	/**
	 * Request numbers to show, in display order; its length is the row count.
	 */
	private int[] specialRequestActive;
	/**
	 * Caller's array, kept by reference and indexed by request number, not by row, so the caller
	 * sees every check.
	 */
	private boolean[] specialRequest;

	public SpecialRequestAdapter(Context context, boolean[] initialList) {
		this.context = context;
		specialRequestList = QueueConfig.getInstance().getSpecialRequest();
		specialRequestActive = QueueConfig.getInstance().getSpecialRequestActive();
		specialRequest = initialList;
	}

	@Override
	public int getCount() {
		return specialRequestActive.length;
	}

	@Override
	public Object getItem(int i) {
		return specialRequestList[specialRequestActive[i]];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewItem viewItem;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_specialrequest, null);
			viewItem = new ViewItem();
			viewItem.title = (CheckBox) convertView.findViewById(R.id.special_request_title);
			viewItem.icon = (ImageView) convertView.findViewById(R.id.special_request_icon);
			viewItem.icon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
			convertView.setTag(viewItem);
		}
		else {
			viewItem = (ViewItem) convertView.getTag();
		}

		final int activePosition = specialRequestActive[position];
		viewItem.title.setText(specialRequestList[activePosition]);

		// The listener is replaced before setChecked below, so setChecked on a recycled row fires
		// this row's listener and writes back the same value, not the old row's listener writing
		// into another request's slot.
		viewItem.title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				specialRequest[activePosition] = isChecked;
				doOnCheckedChange();
			}
		});
		viewItem.title.setChecked(specialRequest[activePosition]);

        // Looks up the drawable named "ico_sr" plus the request number, so request 3 uses ico_sr3;
        // getIdentifier returns 0 when no such drawable exists.
        int resourceId = context.getResources().getIdentifier(String.format("ico_sr%1$d", activePosition), "drawable", context.getPackageName());
        viewItem.icon.setImageResource(resourceId);

		return convertView;
	}

	public void doOnCheckedChange(){ }

	private class ViewItem {
		public CheckBox title;
		public ImageView icon;
	}
}
