/*
 * Checks the BookingListInstance singleton against one fixed getBookingList reply: four bookings
 * on 2030-03-05, one on 03-07 and an empty 03-06. setUp replaces the singleton and loads that
 * reply, so every test starts from the same data. The names helpers flatten the returned
 * containers into names in order, which the tests then compare. The tests cover the statuses and
 * call results the list derives from flags, the filter groups and the search, and also deepCopy
 * and emptyBooking.
 */
package com.fenletor.usher.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenletor.usher.adapter.BookingsAdapter.Filter;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules under the booking screen: reading getBookingList, the filters, the search, copies. */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {
    /**
     * The month argument here is zero-based, so 2 stands for March; this is the day that holds
     * four bookings.
     */
    private static final CalendarDay DAY = CalendarDay.from(2030, 2, 5); // 2030-03-05
    private BookingListInstance bookings;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives each test, so without this, one test's updates would carry over
        // into the next.
        BookingListInstance.destroyInstance();
        bookings = BookingListInstance.getInstance();
        // a waiting local, b arrived remote and edited, c cancelled online, d no-show local and edited.
        bookings.updateBookingList(new JSONObject().put("2030-03-05", new JSONArray()
                        .put(booking("1", "R0001", "Amy Chan", "91234567", -1).put("callFail", true))
                        .put(booking("2", "R0002", "Bob Lee", "92345678", 5).put("arrived", true).put("cancelled", true)
                                .put("editted", true).put("callSuccess", true).put("callFail", true))
                        .put(booking("3", "R0003", "Cat Wong", "93456789", 6).put("cancelled", true).put("noShow", true)
                                .put("cancelledOnline", true))
                        .put(booking("4", "R0004", "Dan Ho", "94567890", -1).put("noShow", true).put("editted", true)))
                .put("2030-03-07", new JSONArray().put(booking("5", "R0005", "Eve Ng", "95678901", -1).put("tel", null)))
                .put("2030-03-06", new JSONArray()));
    }

    private static JSONObject booking(String id, String ref, String name, String tel, int onlineId) throws Exception {
        // Every booking shares the same time, pax and date fields; an onlineBookingId of -1 marks
        // a local booking, as the LOCAL_RESERVATION filter result shows for Amy and Dan.
        return new JSONObject().put("id", id).put("ref", ref).put("name", name).put("title", "ms").put("tel", tel)
                .put("pax", 2).put("bookingDate", "2030-03-05 19:30:00").put("category", "0")
                .put("memberLevel", "normal").put("specialRequest", "").put("onlineBookingId", onlineId);
    }

    private List<String> names(Filter... filters) {
        // An empty search string, so only the filters narrow the result; the varargs are copied
        // into a mutable ArrayList.
        return names(bookings.getBookingList(DAY, new ArrayList<>(Arrays.asList(filters)), ""));
    }

    /**
     * Names come out container by container, then booking by booking, in the order the list
     * returns them.
     */
    private static List<String> names(List<BookingContainer> containers) {
        List<String> out = new ArrayList<>();
        for (BookingContainer c : containers)
            for (Booking b : c.getBookings())
                out.add(b.getName());
        return out;
    }

    @Test
    public void readsTheBookingList() throws Exception {
        // get(0) is the only container for DAY.
        List<Booking> day = bookings.getBookingList(DAY, new ArrayList<>(Arrays.asList(Filter.ENABLE_ALL)), "").get(0).getBookings();
        List<String> status = new ArrayList<>();
        List<Integer> called = new ArrayList<>(), index = new ArrayList<>();
        for (Booking b : day) {
            status.add(b.getStatus());
            called.add(b.getCalled());
            index.add(b.getIndex());
        }
        // Arrived wins over cancelled, cancelled over no-show; a success over a failure.
        assertEquals(Arrays.asList("waiting", "arrived", "cancelled", "noShow"), status);
        // A failure alone gives -1 (Amy), success plus failure gives 1 (Bob), and no call flags
        // give 0 (Cat, Dan).
        assertEquals(Arrays.asList(-1, 1, 0, 0), called);
        // Indexes follow the order in the day's array, counting from 1.
        assertEquals(Arrays.asList(1, 2, 3, 4), index);
        assertEquals("19:30", day.get(0).getTime());
        assertEquals("2030-03-05", day.get(0).getDate());
        // Only days with bookings are marked; each day numbers its own bookings from 1.
        assertEquals(2, bookings.getBookingDays().size());
        assertTrue(bookings.getBookingDays().contains(CalendarDay.from(2030, 2, 7)));
        // getAllBookingList searches every day; "eve" in lower case finds "Eve Ng".
        Booking eve = bookings.getAllBookingList(new ArrayList<>(Arrays.asList(Filter.ENABLE_ALL)), "eve").get(0).getBookings().get(0);
        assertEquals(1, eve.getIndex());
        // Putting null into an org.json JSONObject removes the key, so Eve has no tel at all, and
        // getTel gives "".
        assertEquals("", eve.getTel());

        // A reply with a booking that lacks a required key changes nothing.
        bookings.updateBookingList(new JSONObject().put("2030-03-05", new JSONArray().put(new JSONObject().put("id", "9"))));
        // The rejected reply left the earlier four bookings of the day in place.
        assertEquals(4, names(Filter.ENABLE_ALL).size());
    }

    @Test
    public void filtersAndSearch() {
        // With no filter at all, nothing matches.
        assertEquals(Arrays.asList(), names());
        assertEquals(Arrays.asList("Amy Chan", "Bob Lee"), names(Filter.WAITING, Filter.ARRIVED));
        assertEquals(Arrays.asList("Cat Wong", "Dan Ho"), names(Filter.CANCELLED, Filter.NO_SHOW));
        assertEquals(Arrays.asList("Bob Lee", "Dan Ho"), names(Filter.MODIFIED));
        assertEquals(Arrays.asList("Amy Chan", "Cat Wong"), names(Filter.NO_MODIFICATION));
        assertEquals(Arrays.asList("Amy Chan", "Dan Ho"), names(Filter.LOCAL_RESERVATION));
        assertEquals(Arrays.asList("Bob Lee"), names(Filter.REMOTE_RESERVATION));
        assertEquals(Arrays.asList("Cat Wong"), names(Filter.REMOTE_CANCELLATION));
        // Filters of one group are alternatives, the groups must all match.
        assertEquals(Arrays.asList("Dan Ho"), names(Filter.ARRIVED, Filter.NO_SHOW, Filter.MODIFIED, Filter.LOCAL_RESERVATION));
        // All ignores the other filters.
        assertEquals(4, names(Filter.ENABLE_ALL, Filter.ARRIVED).size());

        // Search: telephone, name and reference number, the last two in any case; days left empty go.
        ArrayList<Filter> all = new ArrayList<>(Arrays.asList(Filter.ENABLE_ALL));
        ArrayList<Filter> waiting = new ArrayList<>(Arrays.asList(Filter.WAITING));
        // A partial telephone number is enough to match.
        assertEquals(Arrays.asList("Bob Lee"), names(bookings.getAllBookingList(all, "92345")));
        assertEquals(Arrays.asList("Cat Wong"), names(bookings.getAllBookingList(all, "cAT")));
        assertEquals(Arrays.asList("Eve Ng"), names(bookings.getAllBookingList(all, "r0005")));
        // Only the 03-07 container is returned, because the days with no match are dropped.
        assertEquals(1, bookings.getAllBookingList(all, "r0005").size());
        // Eve has no status flags, so she counts as waiting along with Amy.
        assertEquals(Arrays.asList("Amy Chan", "Eve Ng"), names(bookings.getAllBookingList(waiting, "")));
        // Bob is arrived, so the waiting filter removes him even though his name matches.
        assertEquals(Arrays.asList(), names(bookings.getAllBookingList(waiting, "bob")));
    }

    @Test
    public void copiesAndNewBookings() {
        Booking amy = bookings.getBookingList(DAY, new ArrayList<>(Arrays.asList(Filter.WAITING)), "").get(0).getBookings().get(0);
        // The copy starts out equal; changing its name and people afterwards leaves the original
        // untouched and makes the two unequal.
        Booking copy = amy.deepCopy();
        assertEquals(amy, copy);
        copy.setName("Amy Chen");
        copy.setPpl(3);
        assertEquals("Amy Chan", amy.getName());
        assertEquals(2, amy.getPpl());
        assertNotEquals(amy, copy);

        Booking fresh = Booking.emptyBooking();
        assertEquals(-1, fresh.getIndex());
        assertEquals("", fresh.getId());
        // The date is today's, in yyyy-MM-dd form in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), fresh.getDate());
    }
}
