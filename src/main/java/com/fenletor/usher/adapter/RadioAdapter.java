/*
 * Backs a list of single-choice buttons: each row is a Button showing the label for the code at
 * that position, and tapping it stores that position as the selection and redraws the list. Labels
 * come either from a list parallel to the codes or from a code-to-label map, depending on which
 * constructor is used. The click listeners and getView share the selected index, and
 * getSelectedAsCode and setSelected convert between that index and a code. Button colors are set
 * only when QueueCustomization reports a successful config load.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueCustomization;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioAdapter extends BaseAdapter {

	HashMap<String, String> labelMap;
	ArrayList<String> labelList;
	ArrayList<String> codeList;
	Context context;
	/**
	 * Index into codeList, where -1 means nothing is selected; it starts at 0, so the first item
	 * is selected until the user or setSelected changes it.
	 */
	private int selected = 0;
	private boolean uncheckable = false; // whether tapping the checked item unchecks it or leaves it checked
	/**
	 * 0 reads labels from labelList by position, 1 looks them up in labelMap by code, and any
	 * other value shows the code itself.
	 */
	private int format = 0;

	public RadioAdapter(Context context, ArrayList<String> codeList, ArrayList<String> labelList) {
		super();
		this.context = context;
		this.codeList = codeList;
		this.labelList = labelList;
		format = 0;
	}
	
	public RadioAdapter(Context context, ArrayList<String> codeList, HashMap<String, String> labelMap) {
		super();
		this.context = context;
		this.codeList = codeList;
		this.labelMap = labelMap;
		format = 1;
	}

	/**
	 * Also resets the selection: -1 (nothing) when uncheckable, otherwise 0 (the first item).
	 */
	public void setUncheckable(boolean uncheckable) {
		this.uncheckable = uncheckable;
		if (uncheckable) {
			this.selected = -1;
		}
		else {
			this.selected = 0;
		}
	}
	
	public String getSelectedAsCode() {
		// Nothing selected yields an empty string rather than a code.
		if (selected == -1) {
			return "";
		}
		else{
			return codeList.get(selected);
		}
	}
	
	public void setSelected(String code) {
		// An unknown code gives -1 from indexOf, which then behaves as no selection.
		selected = codeList.indexOf(code);
	}
	
	@Override
	public int getCount() {
		return codeList.size();
	}		
	@Override
	public Object getItem(int position) {
		if(format == 0) {
			return labelList.get(position);
		}
		else if(format == 1) {
			return labelMap.get(codeList.get(position));
		}
		else {
			return codeList.get(position);
		}
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Button btn;
		
		if(convertView == null) {
			// The inflated root is the Button itself, so the view is its own tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_radio, null);
			btn = (Button)convertView;
			convertView.setTag(btn);
		} else {
			btn = (Button)convertView.getTag();
		}
		
		QueueCustomization config = QueueCustomization.getInstance();
		btn.setText((String)getItem(position));		
		// Set again on every bind because recycled buttons must capture this row's position. In
		// uncheckable mode, tapping the selected row 2 gives -1, while tapping row 3 gives 3.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(uncheckable && selected == position) {
					selected = -1;
				}
				else {
					selected = position;
				}
				// Rebinds the visible rows so the previously selected button loses its highlight.
				RadioAdapter.this.notifyDataSetChanged();
			}
		});
		// Without a loaded config no colors are set, so recycled buttons keep the colors they had.
		if(config.isConfigLoadSuccess()) {
			if(position == selected) {				
				btn.setBackgroundColor(Color.parseColor(config.getButtonSelectedBG()));
				btn.setTextColor(Color.parseColor(config.getButtonSelectedFont()));				
			}
			else{				
				btn.setBackgroundColor(Color.parseColor(config.getBackground()));
				btn.setTextColor(Color.parseColor(config.getFont()));				
			}
		}
		
		return convertView;
	}
}
