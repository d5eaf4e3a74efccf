/*
 * Picks days carrying custom quotas for one period and marks them with a QuotaSpan, in one of two
 * modes fixed at construction.
 */
package com.fenletor.goqueue_usher.ui.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.quota.Quota;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;

import java.util.List;

public class DecoratorCustomQuotas implements DayViewDecorator {
    /**
     * periodCode selects the period; fullBook switches between marking any non-default quota and
     * marking only fully booked days.
     */
    String periodCode;
    boolean fullBook;

    public DecoratorCustomQuotas(String periodCode,
                                 boolean fullBook) {
        this.periodCode = periodCode;
        this.fullBook = fullBook;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        boolean res = false;
        // Days absent from the custom quota date set are never decorated; the day is matched
        // through its formatted date string.
        if (QuotaListInstance.getInstance().getCustomQuotaDate().contains(CommonUtils.getFormattedDate(day))) {
            // Normal mode returns true at the first quota that is non-default and whose code
            // matches periodCode as a regular expression; if none does, res stays false.
            if (!fullBook) {
                List<Quota> quotaList = QuotaListInstance.getInstance().getQuotaList(day, periodCode);
                for (int i = 0; i < quotaList.size(); i++) {
                    Quota quota = quotaList.get(i);
                    if (!quota.isDefault() && quota.getPeriodCode().matches(periodCode)) {
                        return true;
                    }
                }
            } else {
                // Full-book mode defers entirely to isFullBook for the day and period.
                res = QuotaListInstance.getInstance().isFullBook(day, periodCode);
            }
        }
        return res;
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The span gets the same period and mode so it can place and colour the mark.
        view.addSpan(new QuotaSpan(periodCode, fullBook));
    }
}
