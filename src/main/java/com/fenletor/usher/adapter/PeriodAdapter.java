/*
 * Lists the configured periods as buttons on the quota screen and keeps the chosen one in the
 * public field selected. The period list is read once from the queue config when the adapter is
 * built. A click goes through setSelected, which notifies the quota fragment and redraws. When the
 * fragment has flagged unsaved changes through setUnsavedChanges, a click first asks for
 * confirmation, and cancelling keeps the current period. getPeriodCode returns the code of the
 * period at selected.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.usher.R;
import com.fenletor.usher.common.AlertBuilder;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.model.Period;
import com.fenletor.usher.ui.FragmentQuota;

import java.util.List;

public class PeriodAdapter extends BaseAdapter {

    private Context context;
    private FragmentQuota fragmentQuota;
    private List<Period> periodList;
    private boolean unsavedChanges = false;
    public int selected = 0;

    public PeriodAdapter(Context context, FragmentQuota fragmentQuota) {
        this.context = context;
        this.fragmentQuota = fragmentQuota;
        this.periodList = QueueConfig.getInstance().getPeriodList();
    }


    public void setUnsavedChanges(boolean unsavedChanges) {
        this.unsavedChanges = unsavedChanges;
    }

    public String getPeriodCode() {
        return periodList.get(selected).getCode();
    }


    // Notifies the quota fragment before redrawing the period buttons
    private void setSelected(int which) {
        // selected is updated before the fragment callback, so a getPeriodCode call made from that
        // callback already returns the new period's code.
        selected = which;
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
        Button button = null;
        if (convertView == null) {
            // Buttons are built in code instead of inflated, so font weight and size are applied
            // here on every bind.
            convertView = new Button(context);
            button = (Button) convertView;
            convertView.setTag(button);
        } else {
            button = (Button) convertView.getTag();
        }

        button.setText(periodList.get(position).getTimeRange());
        button.setTypeface(null, Typeface.BOLD);
        // getDimension returns the resource in pixels, which is why the unit passed is
        // COMPLEX_UNIT_PX.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.quota_period_fontsize));

        // On period selected
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unsavedChanges == true) {
                    AlertBuilder builder = new AlertBuilder(context);
                    // Cancel has no listener and only closes the dialog; only OK goes on to call
                    // setSelected.
                    builder.setMessage(context.getString(R.string.quota_unsaved_changes))
                            .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                            .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setSelected(position);
                                }
                            });
                    builder.create().show();
                }
                else setSelected(position);
            }
        });

        // Customization
        QueueCustomization queueCustomization = QueueCustomization.getInstance();
        if (queueCustomization.isConfigLoadSuccess() == true) {
            if (position==selected) {
                button.setBackgroundColor(Color.parseColor(queueCustomization.getButtonSelectedBG()));
                button.setTextColor(Color.parseColor(queueCustomization.getButtonSelectedFont()));
            }
            else {
                // Unselected periods use the default button colours, not the plain background and
                // font colours the other adapters use.
                button.setBackgroundColor(Color.parseColor(queueCustomization.getButtonsDefaultBG()));
                button.setTextColor(Color.parseColor(queueCustomization.getButtonsDefaultFont()));
            }
        }

        return convertView;
    }
}
