/*
 * Spinner adapter that draws each string of the given list in a recycled text view and, once the
 * customization config has loaded, paints it with the standard background and font colours.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueCustomization;

import java.util.ArrayList;

public class MySpinnerAdapter extends ArrayAdapter {

    public MySpinnerAdapter(Context context, ArrayList<String> types) {
        super(context, R.layout.spinner_item, types);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        // The inflated root is itself the TextView and is stored as its own tag, so a recycled
        // view is reused by casting the tag back.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.spinner_item, null);
            textView = (TextView) convertView;
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }

        final QueueCustomization queueCustomization = QueueCustomization.getInstance();
        textView.setText(getItem(position).toString());

        if (queueCustomization.isConfigLoadSuccess() == true) {
            textView.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
            textView.setTextColor(Color.parseColor(queueCustomization.getFont()));
        }
        return convertView;
    }
}
