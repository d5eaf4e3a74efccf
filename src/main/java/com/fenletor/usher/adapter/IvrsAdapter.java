/*
 * Offers the fixed pair of IVRS language choices as buttons and remembers which one is picked,
 * starting with the first. Labels and codes sit in two parallel lists matched by position, so the
 * button at position 1 shows the second label and, once picked, makes getSelectedIvrsCode return
 * "2". A click stores the position and redraws the grid, so only that button takes the selected
 * colours from the customization.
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
import java.util.Arrays;
import java.util.List;

public class IvrsAdapter extends BaseAdapter {
    private Context context;
    private int selected;

    /**
     * Display text for each choice; it must keep the same order and length as ivrsCode, because
     * getView reads it by the same position.
     */
    private List<String> ivrsLabel = new ArrayList<String>(Arrays.asList("粵語", "English"));
    private List<String> ivrsCode = new ArrayList<String>(Arrays.asList("1", "2"));

    public IvrsAdapter(Context context) {
        this.context = context;
        selected = 0;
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
        Button button = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_category, null);
            button = (Button) convertView;
            convertView.setTag(button);
        } else {
            button = (Button) convertView.getTag();
        }

        final QueueCustomization queueCustomization = QueueCustomization.getInstance();
        button.setText(ivrsLabel.get(position));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
            }
        });

        // Colours are only applied once the customization config has loaded; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse.
        if (queueCustomization.isConfigLoadSuccess() == true) {
            if (position==selected) {
                button.setBackgroundColor(Color.parseColor(queueCustomization.getButtonSelectedBG()));
                button.setTextColor(Color.parseColor(queueCustomization.getButtonSelectedFont()));
            }
            else {
                button.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
                button.setTextColor(Color.parseColor(queueCustomization.getFont()));
            }
        }
        return convertView;
    }

}
