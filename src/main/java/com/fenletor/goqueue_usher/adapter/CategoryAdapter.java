/*
 * Shows the categories a period offers today as a row of buttons and tracks which one is selected.
 * Positions index period.getCategoryForToday(), and each button's text is the name QueueConfig
 * maps that code to. setSelectedGroup records the category a ticket or booking already has as both
 * the original and the current choice. changedCategory then reports whether the user has picked
 * another one since.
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
import com.fenletor.goqueue_usher.booking.Booking;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.model.Period;
import com.fenletor.goqueue_usher.queue.Ticket;
import com.fenletor.goqueue_usher.queue.TicketGroup;

public class CategoryAdapter extends BaseAdapter {
    private Context context;

    /**
     * Starts at -1 while selected starts at 0, so changedCategory returns true until a
     * setSelectedGroup call finds a match.
     */
    private int originalCategory = -1;

    private int selected = 0;
    private Period period;

    public CategoryAdapter(Context context, Period period) {
        super();

        this.context = context;
        this.period = period;
    }

    /**
     * Returns the category code at the selected position as a string, not its display name.
     */
    public String getSelectedCategoryCode() {
        return "" + getItem(selected);
    }

    /**
     * With changeSelected false, the old index is kept and now points into the new period's list.
     * originalCategory is left unchanged either way.
     */
    public void setPeriod(Period period, boolean changeSelected) {
        this.period = period;
        if (changeSelected) {
            selected = 0;
        }
        notifyDataSetChanged();
    }

    public void setSelectedGroup(Ticket ticket) {
        // ticket.getGroup() indexes the queue type list, whose entry must be a TicketGroup. If
        // that category is absent today, both fields become -1.
        String ticketCategory = ((TicketGroup) QueueConfig.getInstance().getQueueTypeList().get(ticket.getGroup())).getCategory();
        int categoryPosition = period.getCategoryForToday().indexOf(ticketCategory);
        originalCategory = categoryPosition;
        selected = categoryPosition;
    }

    public void setSelectedGroup(Booking booking) {
        int categoryPosition = period.getCategoryForToday().indexOf(booking.getCategory());
        // Unlike the ticket version, an unknown category leaves both fields as they were.
        if (categoryPosition != -1) {
            originalCategory = categoryPosition;
            selected = categoryPosition;
        }
    }

    public boolean changedCategory() {
        return originalCategory != selected;
    }

    @Override
    public int getCount() {
        return period.getCategoryForToday().size();
    }

    @Override
    public Object getItem(int position) {
        return period.getCategoryForToday().get(position);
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

        viewItem.setText(QueueConfig.getInstance().getQueueCategory().get(getItem(position)));

        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection lives only in this adapter. Redrawing moves the highlight to the
                // tapped button.
                selected = position;
                notifyDataSetChanged();
            }
        });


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
