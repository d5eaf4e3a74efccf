/*
 * Spinner adapter over a list of strings. Once the customization config has loaded, it draws the
 * closed spinner's item with the customization background and font colours.
 */
package com.fenletor.goqueue_usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueCustomization;

import java.util.ArrayList;

/**
 * Only getView is overridden, so dropdown rows come from ArrayAdapter's own handling of
 * spinner_item, without these colours.
 */
public class MySpinnerAdapter extends ArrayAdapter {
    public MySpinnerAdapter(Context context, ArrayList<String> stringList) {
        super(context, R.layout.spinner_item, stringList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView viewItem;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, null);
            viewItem = (TextView) convertView;
            convertView.setTag(viewItem);
        } else {
            viewItem = (TextView) convertView.getTag();
        }

        QueueCustomization qc = QueueCustomization.getInstance();

        // Calls toString because the raw ArrayAdapter returns Object.
        viewItem.setText(getItem(position).toString());

        if (qc.isConfigLoadSuccess()) {
            viewItem.setBackgroundColor(Color.parseColor(qc.getBackground()));
            viewItem.setTextColor(Color.parseColor(qc.getFont()));
        }
        return convertView;
    }
}
