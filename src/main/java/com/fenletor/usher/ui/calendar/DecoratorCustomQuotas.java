/*
 * Marks calendar days that carry a custom quota for one period. The calendar asks shouldDecorate
 * about each day, and for each day it approves it calls decorate, which attaches a QuotaSpan built
 * with the same period code and full-book flag. The date lookup and the quota data both come from
 * the shared QuotaListInstance singleton, so the result reflects whatever it holds at redraw time.
 */
package com.fenletor.usher.ui.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.quota.Quota;
import com.fenletor.usher.quota.QuotaListInstance;

import java.util.List;

public class DecoratorCustomQuotas implements DayViewDecorator {

    String periodCode;
    boolean fullBook;

    public DecoratorCustomQuotas (String periodCode, boolean fullBook) {
        this.periodCode = periodCode;
        this.fullBook = fullBook;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        boolean result = false;
        // Days are matched by their formatted date string; a day outside the custom-quota date set
        // is never decorated, whatever the flag.
        boolean hasCustomQuota = QuotaListInstance.getInstance().getCustomQuotaDate().contains(CommonUtils.getFormattedDate(day));
        if (hasCustomQuota) {

            if (fullBook) {
                result = QuotaListInstance.getInstance().isFullBook(day, periodCode);
            } else {
                List<Quota> quotaList = QuotaListInstance.getInstance().getQuotaList(day, periodCode);
                for (int i=0; i<quotaList.size(); i++) {
                    Quota quota = quotaList.get(i);
                    // Default quotas are skipped, so only a non-default quota for this period
                    // counts, and the first match ends the scan.
                    if (!quota.isDefault() && quota.getPeriodCode().equals(periodCode)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new QuotaSpan(periodCode, fullBook));
    }
}
