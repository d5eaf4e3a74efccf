/*
 * Shows the configured time periods as a row of buttons, with one selected at a time, and tells
 * the quota screen when the choice changes. Every change of selection goes through setSelected,
 * which updates the index, calls back into FragmentQuota and redraws the rows. While
 * setUnsavedChanges(true) is in effect, a tap first asks the user to confirm. getPeriodCode
 * reports the code of the selected period.
 */
package com.fenletor.goqueue_usher.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.AlertBuilder;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.model.Period;
import com.fenletor.goqueue_usher.ui.FragmentQuota;

import java.util.List;

public class PeriodAdapter extends BaseAdapter {

    private List<Period> periodList;
    /**
     * Index into periodList. It starts at the first period.
     */
    public int selected;
    /**
     * Set by the owning screen. When true, switching period needs the user to confirm.
     */
    private boolean unsavedChanges;

    private Context context;
    private FragmentQuota fragmentQuota;

    public PeriodAdapter(Context context, FragmentQuota fragmentQuota) {
        selected = 0;
        unsavedChanges = false;

        this.context = context;
        this.fragmentQuota = fragmentQuota;
        // The list is fetched once here, and getCount and getView read this same reference.
        this.periodList = QueueConfig.getInstance().getPeriodList();
    }

    public void setUnsavedChanges(boolean hasChanges) {
        unsavedChanges = hasChanges;
    }

    /**
     * Needs a non-empty list: with no periods, get throws IndexOutOfBoundsException.
     */
    public String getPeriodCode() {
        return periodList.get(selected).getCode();
    }

    private void setSelected(int position) {
        selected = position;
        // The fragment is notified after the index changes, so it can read the new code through
        // getPeriodCode.
        fragmentQuota.periodAdapterOnItemClick();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return periodList.size();
    }

    @Override
    public Object getItem(int position) {
        return periodList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button viewItem;
        // Buttons are built in code rather than inflated, and reused buttons are recovered from
        // their tag.
        if (convertView == null)
        {
            convertView = new Button(context);
            viewItem = (Button) (convertView);
            convertView.setTag(viewItem);
        }
        else
        {
            viewItem = (Button) (convertView.getTag());
        }

        viewItem.setText(periodList.get(position).getTimeRange());
        viewItem.setTypeface(null, Typeface.BOLD);
        // getDimension returns pixels, so the size is given in pixels.
        viewItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.quota_period_fontsize));

        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog with no listener and keeps the old selection; only OK
                // switches the period.
                if (unsavedChanges) {
                    AlertBuilder builder = new AlertBuilder(context);
                    builder.setMessage(context.getString(R.string.quota_unsaved_changes))
                            .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                            .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setSelected(position);
                                }
                            });

                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    setSelected(position);
                }
            }
        });

        QueueCustomization qc = QueueCustomization.getInstance();

        // The selected period gets the selected colours and the others get the default button
        // colours. Nothing is styled if the customization failed to load.
        if (qc.isConfigLoadSuccess()) {
            if (position == selected) {
                viewItem.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                viewItem.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            } else {
                viewItem.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                viewItem.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
            }
        }

        return convertView;
    }

}
