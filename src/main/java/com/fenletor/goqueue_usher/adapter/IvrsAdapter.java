/*
 * Offers two fixed language choices as buttons, Cantonese and English, with the codes "1" and "2".
 * The first is selected by default. Tapping a button makes it the selection and redraws so the
 * customization colours mark it, and getSelectedIvrsCode returns the chosen code.
 */
package com.fenletor.goqueue_usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueCustomization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IvrsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Labels and codes are parallel lists, so index i of one matches index i of the other.
     */
    private List<String> ivrsLabel = new ArrayList<String>
            (Arrays.asList("粵語", "English"));
    private List<String> ivrsCode = new ArrayList<String>
            (Arrays.asList("1", "2"));
    /**
     * Index into both lists. It stays 0, giving code "1", until the user taps another button.
     */
    private int selected = 0;

    public IvrsAdapter(Context context) {
        super();

        this.context = context;
    }

    public String getSelectedIvrsCode() {
        return ivrsCode.get(selected);
    }

    @Override
    public int getCount() {
        return ivrsCode.size();
    }

    @Override
    public Object getItem(int position) {
        return ivrsCode.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button viewItem;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category, null);
            viewItem = (Button) convertView;
            convertView.setTag(viewItem);
        } else {
            viewItem = (Button) convertView.getTag();
        }

        QueueCustomization qc = QueueCustomization.getInstance();

        viewItem.setText(ivrsLabel.get(position));

        // Each bind replaces the listener, so the captured position is the one this recycled
        // button now shows.
        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
            }
        });


        // Without a loaded customization config, the selected button looks the same as the others.
        if (qc.isConfigLoadSuccess()) {
            if (position == selected) {
                viewItem.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                viewItem.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            } else {
                viewItem.setBackgroundColor(Color.parseColor(qc.getBackground()));
                viewItem.setTextColor(Color.parseColor(qc.getFont()));
            }
        }

        return convertView;
    }
}
