/*
 * Draws a set of buttons that act like radio buttons over a list of codes, each button showing a
 * label. Labels come either from a list parallel to the codes or from a map keyed by code,
 * depending on which constructor was used. A tap selects that row and redraws. In uncheckable
 * mode, a second tap on the selected row clears it and leaves -1, which getSelectedAsCode reports
 * as an empty string.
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
import java.util.HashMap;

public class RadioAdapter extends BaseAdapter{

    Context context;
    ArrayList<String> codeList;
    ArrayList<String> labelList;
    HashMap<String, String> labelMap;

    private int selected;
    private boolean uncheckable;

    /**
     * 0 means labels are read from labelList by position; 1 means they are looked up in labelMap
     * by code.
     */
    private int format;

    public RadioAdapter(Context context, ArrayList<String> codeList, ArrayList<String> labelList) {
        selected = 0;
        uncheckable = false;
        format = 0;
        this.context = context;
        this.codeList = codeList;
        this.labelList = labelList;
    }

    public RadioAdapter(Context context, ArrayList<String> codeList, HashMap<String,String> labelMap) {
        selected = 0;
        uncheckable = false;
        format = 1;
        this.context = context;
        this.codeList = codeList;
        this.labelMap = labelMap;
    }

    public void setUncheckable(boolean uncheckable) {
        this.uncheckable = uncheckable;

        // Uncheckable mode starts with nothing selected; otherwise the first row is selected.
        if (uncheckable)
            selected = -1;
        else
            selected = 0;
    }

    public String getSelectedAsCode() {
        return selected == -1 ? "" : codeList.get(selected);
    }

    /**
     * A code that is not in the list gives -1, the same as no selection. Only the index changes,
     * and rows show it on their next redraw.
     */
    public void setSelected(String code) {
        selected = codeList.indexOf(code);
    }

    @Override
    public int getCount() {
        return codeList.size();
    }

    @Override
    public Object getItem(int position) {
        // With a map, a code missing from the map gives a null label.
        return format == 0 ? labelList.get(position) : format == 1 ? labelMap.get(codeList.get(position)) : codeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button viewItem;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_radio, null);
            viewItem = (Button)(convertView);
            convertView.setTag(viewItem);
        }
        else
        {
            viewItem = (Button)(convertView.getTag());
        }

        QueueCustomization qc = QueueCustomization.getInstance();

        viewItem.setText((String) getItem(position));

        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected row clears it only in uncheckable mode; otherwise the row
                // stays selected.
                if (uncheckable && selected == position)
                    selected = -1;
                else
                    selected = position;
                notifyDataSetChanged();
            }
        });

        // The selected row gets the selected colours and the other rows get the general ones, but
        // only when the customization has loaded.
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
