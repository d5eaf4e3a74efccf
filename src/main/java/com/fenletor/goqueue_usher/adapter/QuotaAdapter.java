/*
 * Lists the quota entries for one date and period, with plus and minus controls that edit a count
 * for each entry. setDate loads the entries from QuotaListInstance and fills two parallel arrays:
 * the working counts and a snapshot of them. Every row drawn compares the two arrays and reports
 * to FragmentQuota whether anything changed. getNewQuotas hands out the working counts, and
 * saveChanges makes the current counts the new snapshot. Changing the period or the date reloads
 * everything and discards edits that were not saved.
 */
package com.fenletor.goqueue_usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.quota.Quota;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;
import com.fenletor.goqueue_usher.ui.FragmentQuota;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class QuotaAdapter extends BaseAdapter {
    private static final String TAG = QuotaAdapter.class.getSimpleName();

    private List<Quota> quotaList;
    /**
     * Working counts, one for each quotaList entry at the same index.
     */
    private int[] quantity;
    /**
     * Snapshot that the working counts are compared against to detect edits.
     */
    private int[] originalQty;

    private String periodCode;
    CalendarDay date;

    private Context context;
    private FragmentQuota fragmentQuota;

    public QuotaAdapter(Context context, FragmentQuota fragmentQuota, CalendarDay date, String periodCode) {
        this.context = context;
        this.fragmentQuota = fragmentQuota;
        this.periodCode = periodCode;
        // Loads the list for this date using the period code set just above, so this order of
        // steps matters.
        setDate(date);
    }

    /**
     * Reloads with the new period. Edits that were not saved are replaced by the fetched values.
     */
    public void setPeriodCode(String periodCode, CalendarDay date) {
        this.periodCode = periodCode;
        setDate(date);
    }

    /**
     * Fetches the data again for the current date.
     */
    public void refreshDate(){
        setDate(this.date);
    }
    public void setDate(CalendarDay date) {
        this.date = date;
        quotaList = QuotaListInstance.getInstance().getQuotaList(date, periodCode);
        quantity = new int[QuotaListInstance.getInstance().getQuotaList(date, periodCode).size()];
        originalQty = new int[QuotaListInstance.getInstance().getQuotaList(date, periodCode).size()];
        for (int i = 0; i < quotaList.size(); i++) {
            try {
                Quota quota = quotaList.get(i);
                if (quota.isDefault()) {
                    // Default entries take the weekday slot of the period's default array.
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a Monday reads
                    // index 2.
                    quantity[i] = quota.getDefaultQuotaList(periodCode)[date.getCalendar().get(Calendar.DAY_OF_WEEK)];
                    originalQty[i] = quota.getDefaultQuotaList(periodCode)[date.getCalendar().get(Calendar.DAY_OF_WEEK)];
                } else {
                    // Non-default entries use their own stored value for the day.
                    quantity[i] = quota.getTodaysQuota();
                    originalQty[i] = quota.getTodaysQuota();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                Log.i(TAG, "DB saved quotas have more index than current calculated index amount");
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Reads only the first entry, so an empty list throws.
     */
    public boolean isDefault() {
        return quotaList.get(0).isDefault();
    }

    /**
     * Returns one value per entry, in list order. A field name that is not recognised leaves every
     * slot null.
     */
    public String[] getStringField(String field) {
        String[] result = new String[quotaList.size()];
        for (int i = 0; i < quotaList.size(); i++) {
            switch (field) {
                case "label":
                    result[i] = quotaList.get(i).getLabel();
                    break;
                case "id":
                    result[i] = quotaList.get(i).getId();
                    break;
                case "unit":
                    result[i] = quotaList.get(i).getUnit();
                    break;
            }
        }
        return result;
    }

    /**
     * Works like getStringField but for ints. A field name that is not recognised gives all zeros.
     */
    public int[] getIntField(String field) {
        int[] result = new int[quotaList.size()];
        for (int i = 0; i < quotaList.size(); i++) {
            switch (field) {
                case "min":
                    result[i] = quotaList.get(i).getMin();
                    break;
                case "max":
                    result[i] = quotaList.get(i).getMax();
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the live array, so later clicks also change what the caller holds.
     */
    public int[] getNewQuotas() {
        return quantity;
    }

    public void saveChanges() {
        // keep a separate copy so later edits are still detected as changes
        originalQty = quantity.clone();
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {return quotaList.size(); }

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
        ViewItem viewItem;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_quota, null);
            viewItem = new ViewItem();
            viewItem.layout = (RelativeLayout) convertView.findViewById(R.id.quota_layout);
            viewItem.label = (TextView) convertView.findViewById(R.id.quota_label);
            viewItem.decrement = (TextView) convertView.findViewById(R.id.quota_decrement_button);
            viewItem.quotaQty = (TextView) convertView.findViewById(R.id.quota_quantity_textview);
            viewItem.increment = (TextView) convertView.findViewById(R.id.quota_increment_button);
            convertView.setTag(viewItem);
        }
        else
        {
            viewItem = (ViewItem) (convertView.getTag());
        }

        Quota quota = quotaList.get(position);
        QueueCustomization qc = QueueCustomization.getInstance();
        if (qc.isConfigLoadSuccess()) {
            viewItem.layout.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
            viewItem.label.setTextColor(Color.parseColor(qc.getListAdapterFont()));
            viewItem.decrement.setBackgroundColor(Color.parseColor(qc.getBackground()));
            viewItem.decrement.setTextColor(Color.parseColor(qc.getFont()));
            viewItem.quotaQty.setTextColor(Color.parseColor(qc.getListAdapterFont()));
            viewItem.increment.setBackgroundColor(Color.parseColor(qc.getBackground()));
            viewItem.increment.setTextColor(Color.parseColor(qc.getFont()));
        }

        viewItem.label.setText(quota.getLabel());

        viewItem.quotaQty.setText("" + quantity[position]);

        // Minus is hidden at 0, so counts cannot go negative from the UI.
        if (quantity[position] <= 0) {
            viewItem.decrement.setVisibility(View.INVISIBLE);
        } else {
            viewItem.decrement.setVisibility(View.VISIBLE);
        }

        viewItem.decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantity[position] > 0) quantity[position]--;
                notifyDataSetChanged();
            }
        });

        // Plus is hidden from 99 up: for example, 98 plus one tap gives 99, and the plus button
        // disappears.
        if (quantity[position] >= 99) {
            viewItem.increment.setVisibility(View.INVISIBLE);
        } else {
            viewItem.increment.setVisibility(View.VISIBLE);
        }

        viewItem.increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quantity[position] < 100) quantity[position]++;
                notifyDataSetChanged();
            }
        });

        // Runs for each row drawn. Since every click triggers a redraw, the fragment is told about
        // each change.
        fragmentQuota.quotaHasChanges(!Arrays.equals(originalQty, quantity));

        return convertView;
    }

    /**
     * Holds a row's views so that recycled rows skip findViewById.
     */
    private class ViewItem {
        RelativeLayout layout;
        TextView label;
        TextView decrement;
        TextView quotaQty;
        TextView increment;
    }
}
