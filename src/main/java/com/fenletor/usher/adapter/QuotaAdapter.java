/*
 * Lets staff edit the quota counts for one date and period, one row per quota with minus and plus
 * buttons. setDate loads the quota list and fills two parallel arrays: quantity holds the live
 * edits and originalQty the baseline, and every method that indexes them assumes the list and
 * arrays share a length. Each row drawn reports to the quota fragment whether the two arrays
 * differ, which is how the fragment learns about unsaved edits. After the caller stores
 * getNewQuotas, saveChanges makes the edits the new baseline.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.quota.Quota;
import com.fenletor.usher.quota.QuotaListInstance;
import com.fenletor.usher.ui.FragmentQuota;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class QuotaAdapter extends BaseAdapter {
    private static final String TAG = "QuotaAdapter";

    private Context context;
    private FragmentQuota fragmentQuota;
    private String periodCode;
    private List<Quota> quotaList;
    /**
     * Date the arrays were loaded for; refreshDate reloads from it and discards any edits not yet
     * saved.
     */
    CalendarDay date;
    private int[] quantity;
    private int[] originalQty;

    public QuotaAdapter(Context context, FragmentQuota fragmentQuota, CalendarDay day, String periodCode) {
        this.context = context;
        this.fragmentQuota = fragmentQuota;
        this.periodCode = periodCode;
        setDate(day);
    }

    /**
     * The period code must be set before setDate, because the lookup inside it reads this field.
     */
    public void setPeriodCode(String periodCode, CalendarDay date) {
        this.periodCode = periodCode;
        setDate(date);
    }

    public void refreshDate() {
        setDate(this.date);
    }

    public void setDate(CalendarDay date) {
        this.date = date;
        quotaList = QuotaListInstance.getInstance().getQuotaList(date, periodCode);
        quantity = new int[QuotaListInstance.getInstance().getQuotaList(date, periodCode).size()];
        originalQty = new int[QuotaListInstance.getInstance().getQuotaList(date, periodCode).size()];
        for (int i=0; i<quotaList.size(); i++) {
            try {
                Quota quota = quotaList.get(i);
                // Default quotas are looked up by day of week
                if (quota.isDefault() == true) {
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is used
                    // directly as the index, so a Monday reads element 2 of the default list.
                    quantity[i] = quota.getDefaultQuotaList(periodCode)[date.getCalendar().get(Calendar.DAY_OF_WEEK)];
                    originalQty[i] = quota.getDefaultQuotaList(periodCode)[date.getCalendar().get(Calendar.DAY_OF_WEEK)];
                }
                else {
                    // Non-default quotas take their own getTodaysQuota value instead of the weekly
                    // table.
                    quantity[i] = quota.getTodaysQuota();
                    originalQty[i] = quota.getTodaysQuota();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // A default list too short for the weekday is only logged; that row keeps the
                // initial 0 in both arrays, so it counts as unchanged.
                e.printStackTrace();
                Log.i(TAG, "DB saved quotas have more index than current calculated index amount");
            }
        }
        notifyDataSetChanged();
    }

    // Check if it is a default quota
    public boolean isDefault() {
        // Decided by the first quota alone, which requires the list to be non-empty.
        return quotaList.get(0).isDefault();
    }

    // Get String[]
    public String[] getStringField(String field) {
        String[] fieldList = new String[quotaList.size()];
        for (int i=0; i<quotaList.size(); i++) {
            // An unknown field name matches no case and leaves every entry null.
            switch(field) {
                case "label":
                    fieldList[i] = quotaList.get(i).getLabel();
                    break;
                case "id":
                    fieldList[i] = quotaList.get(i).getId();
                    break;
                case "unit":
                    fieldList[i] = quotaList.get(i).getUnit();
                    break;
            }
        }
        return fieldList;
    }

    // Get int[]
    public int[] getIntField(String field) {
        int[] fieldList = new int[quotaList.size()];
        for (int i=0; i<quotaList.size(); i++) {
            // An unknown field name leaves every entry at 0.
            switch(field) {
                case "min":
                    fieldList[i] = quotaList.get(i).getMin();
                    break;
                case "max":
                    fieldList[i] = quotaList.get(i).getMax();
                    break;
            }
        }
        return fieldList;
    }

    public int[] getNewQuotas() {
        // Returns the array the buttons edit, not a copy, so it reflects every later press.
        return quantity;
    }

    public void saveChanges() {
        // Cloning keeps later presses from changing the baseline, and the redraw then reports no
        // changes to the fragment.
        originalQty = quantity.clone();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return quotaList.size();
    }

    @Override
    public Object getItem(int position) {
        return quotaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewItem item = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_quota, null);
            item = new ViewItem();
            item.layout = (RelativeLayout) convertView.findViewById(R.id.quota_layout);
            item.label = (TextView) convertView.findViewById(R.id.quota_label);
            item.decrement = (TextView) convertView.findViewById(R.id.quota_decrement_button);
            item.quotaQty = (TextView) convertView.findViewById(R.id.quota_quantity_textview);
            item.increment = (TextView) convertView.findViewById(R.id.quota_increment_button);
            convertView.setTag(item);
        } else {
            item = (ViewItem) convertView.getTag();
        }

        final Quota quota = quotaList.get(position);

        // Customization
        if (QueueCustomization.getInstance().isConfigLoadSuccess() == true) {
            // Row colours come from the card view and enabled-button settings of the bookings
            // customization.
            item.layout.setBackgroundColor(QueueCustomization.getInstance().getBookingsCustomization().getCardView().getBackgroundColor());
            item.label.setTextColor(QueueCustomization.getInstance().getBookingsCustomization().getCardView().getMainFontColor());
            item.decrement.setBackgroundColor(QueueCustomization.getInstance().getBookingsCustomization().getEnabled().getBackgroundColor());
            item.decrement.setTextColor(QueueCustomization.getInstance().getBookingsCustomization().getEnabled().getFontColor());
            item.quotaQty.setTextColor(QueueCustomization.getInstance().getBookingsCustomization().getCardView().getMainFontColor());
            item.increment.setBackgroundColor(QueueCustomization.getInstance().getBookingsCustomization().getEnabled().getBackgroundColor());
            item.increment.setTextColor(QueueCustomization.getInstance().getBookingsCustomization().getEnabled().getFontColor());
        }

        item.label.setText(quota.getLabel());
        item.quotaQty.setText(quantity[position] + "");

        // Buttons are hidden, not disabled, at the bounds of 0 and 99: pressing plus at 98 gives
        // 99, and the redraw then hides plus.
        if (quantity[position] <= 0) item.decrement.setVisibility(View.INVISIBLE);
        else item.decrement.setVisibility(View.VISIBLE);
        item.decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound is checked again here so the count stays within 0 to 99 whatever the
                // buttons' visibility.
                if (quantity[position] > 0) quantity[position]--;
                notifyDataSetChanged();
            }
        });
        if (quantity[position] >= 99) item.increment.setVisibility(View.INVISIBLE);
        else item.increment.setVisibility(View.VISIBLE);
        item.increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantity[position] < 99) quantity[position]++;
                notifyDataSetChanged();
            }
        });

        // Runs for every row drawn, and every press redraws, so each press refreshes the
        // fragment's unsaved-changes state.
        fragmentQuota.quotaHasChanges(!Arrays.equals(originalQty, quantity));

        return convertView;
    }

    /**
     * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewItem {
        RelativeLayout layout;
        TextView label;
        TextView decrement;
        TextView quotaQty;
        TextView increment;
    }
}
