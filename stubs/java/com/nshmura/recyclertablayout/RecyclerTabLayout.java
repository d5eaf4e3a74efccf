// Stand-in for com.nshmura.recyclertablayout.RecyclerTabLayout (RecyclerTabLayout library, served by no
// registry). Only the members the app calls: a small tab strip with one tab per page title of a ViewPager,
// following the pager and switching it on tap; the selected tab is underlined in the indicator colour.
package com.nshmura.recyclertablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class RecyclerTabLayout extends RecyclerView {

    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager viewPager;
    private int selectedPosition;

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Indicator colour and height are fixed here (white, 3dp) and no rtl_ attributes in attrs
        // are read, unlike the library, which takes them from XML.
        indicatorPaint.setColor(Color.WHITE);
        indicatorHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setUpWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        selectedPosition = viewPager.getCurrentItem();
        // The indicator moves only when a page is selected, jumping to the new tab, unlike the
        // library, which slides it along as the pager scrolls.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
                scrollToPosition(position);
                getAdapter().notifyDataSetChanged();
            }
        });
        setAdapter(new TabAdapter());
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        View tab = getLayoutManager().findViewByPosition(selectedPosition);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    private class TabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tab = new TextView(parent.getContext());
            int padding = Math.round(24 * parent.getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setGravity(Gravity.CENTER);
            tab.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(tab) {
            };
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView tab = (TextView) holder.itemView;
            tab.setText(viewPager.getAdapter().getPageTitle(position));
            // The tabs take the indicator colour; the others are dimmed.
            int color = indicatorPaint.getColor();
            tab.setTextColor(position == selectedPosition ? color : Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
