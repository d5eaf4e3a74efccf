/*
 * Shows today's categories of a period as buttons and tracks which one the user picked. Category
 * codes come from the period's list for today, and each button's text is looked up from the queue
 * config by code. A click stores the position and redraws, so the picked button takes the selected
 * colours. A caller seeds the choice from a ticket or booking through setSelectedGroup, then reads
 * getSelectedCategoryCode and asks changedCategory whether the pick moved away from that seed.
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
import com.fenletor.usher.booking.Booking;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.model.Period;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.queue.TicketGroup;

public class CategoryAdapter extends BaseAdapter {
    private Context context;
    private Period period;
    /**
     * Position the choice was seeded from; it stays -1 until a setSelectedGroup call finds the
     * category, so changedCategory reports true for the initial selected of 0 until then.
     */
    private int originalCategory = -1;
    private int selected = 0;

    public CategoryAdapter(Context context, Period period) {
        this.context = context;
        this.period = period;
    }

    public String getSelectedCategoryCode() {
        // Concatenating with an empty string turns the list element into its String form.
        return "" + getItem(selected);
    }

    public void setPeriod(Period period, boolean reset) {
        this.period = period;
        // With reset false the old position is kept, so it must still fall within the new period's
        // list for getItem to work.
        if (reset) this.selected = 0;
        notifyDataSetChanged();
    }

    public void setSelectedGroup(Ticket ticket) {
        // The ticket's group number indexes the queue type list, and that entry's category is then
        // searched for in the current period's categories for today.
        TicketGroup type = (TicketGroup) QueueConfig.getInstance().getQueueTypeList().get(ticket.getGroup());
        String category = type.getCategory();
        originalCategory = period.getCategoryForToday().indexOf(category);
        selected = originalCategory;
    }

    public void setSelectedGroup(Booking booking) {
        // A booking whose category is not in today's list leaves both the seed and the current
        // choice unchanged.
        int categoryIndex = period.getCategoryForToday().indexOf(booking.getCategory());

        if(categoryIndex != -1){
            originalCategory = categoryIndex;
            selected = originalCategory;
        }
    }

    public boolean changedCategory() {
        return (originalCategory != selected);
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
    public View getView(int position, View convertView, ViewGroup parent) {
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
        button.setText((CharSequence) QueueConfig.getInstance().getQueueCategory().get(getItem(position)));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
            }
        });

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
