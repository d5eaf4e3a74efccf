/*
 * Lists the active special requests as checkboxes, each with an icon, and writes the checked
 * states into a boolean array passed in by the caller. specialRequestActive holds indexes into the
 * full request list, so each adapter position maps to a request through it. specialRequest and the
 * icons are indexed by the full-list index, not by position.
 */
package com.fenletor.goqueue_usher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueConfig;

public class SpecialRequestAdapter extends BaseAdapter {

    private String[] specialRequestList;
    private int[] specialRequestActive;
    /**
     * The caller's array, indexed like specialRequestList. Checkbox changes are written into it in
     * place.
     */
    private boolean[] specialRequest;

    private Context context;

    public SpecialRequestAdapter(Context context, boolean[] specialRequest) {
        this.context = context;
        this.specialRequestList = QueueConfig.getInstance().getSpecialRequest();
        this.specialRequestActive = QueueConfig.getInstance().getSpecialRequestActive();
        this.specialRequest = specialRequest;
    }

    /**
     * Called after each toggle. It is empty here, and a subclass can override it.
     */
    public void doOnCheckedChange() {

    }

    @Override
    public int getCount() {
        return specialRequestActive.length;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the first active request. For example, active indexes {0, 3} make position
        // 1 show request 3.
        return specialRequestList[specialRequestActive[position]];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewItem viewItem;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_specialrequest, null);
            viewItem = new ViewItem();
            viewItem.title = (CheckBox) convertView.findViewById(R.id.special_request_title);
            viewItem.icon = (ImageView) convertView.findViewById(R.id.special_request_icon);
            convertView.setTag(viewItem);
        }
        else
        {
            viewItem = (ViewItem) (convertView.getTag());
        }

        final int activePosition = specialRequestActive[position];
        viewItem.title.setText(specialRequestList[activePosition]);
        // The new listener is set before setChecked. On a recycled row, setChecked may fire the
        // listener; in this order, it writes the row's own value back to its own slot rather than
        // to the previous row's slot.
        viewItem.title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                specialRequest[activePosition] = isChecked;
                doOnCheckedChange();
            }
        });
        viewItem.title.setChecked(specialRequest[activePosition]);

        // The icon drawable is found by name: index 3, for example, looks up "sr3". getIdentifier
        // returns 0 if no such drawable exists.
        int resId = context.getResources().getIdentifier(String.format("sr%1$d", activePosition), "drawable", context.getPackageName());
        viewItem.icon.setImageResource(resId);

        return convertView;
    }

    private class ViewItem {
        CheckBox title;
        ImageView icon;
    }
}
