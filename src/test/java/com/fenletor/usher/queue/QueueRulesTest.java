/*
 * Loads the sample shop config through TestShop.loadConfig before each test, then checks what
 * QueueConfig, WebService, QueueListInstance, TicketGroup and TicketListAdapter derive from it.
 * panel() builds an updateTicketPanel reply out of ticket() entries, and the tests feed that reply
 * to QueueListInstance and read the results back from the singletons. QueueConfig is reloaded but
 * never destroyed, so any state a test changes in it, such as the service flag, carries over into
 * later tests.
 */
package com.fenletor.usher.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenletor.usher.TestShop;
import com.fenletor.usher.adapter.TicketListAdapter;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.WebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The rules the queue screen rests on: ticket columns, the v3 switch, the panel reply, page counts. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
    /** The sample shop's config (groups A 1-2, B 3-4, C 5+) at version 3.1.0, two tickets a page in page layout. */
    @Before
    public void loadConfig() throws Exception {
        // Version 3.1.0 keeps the older service.ashx URLs that the first test expects.
        load("version", "3.1.0");
        // Clears the ticket lists left by earlier tests; the config itself was just reloaded.
        QueueListInstance.destroyInstance();
    }

    private void load(String key, String value) throws Exception {
        // key and value are put last, so they override anything in the file, including the two
        // page settings before them.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/goqueue.json")),
                StandardCharsets.UTF_8)).put("pageLayout", true).put("listNumPerPage", 2).put(key, value);
        // A config the app rejects fails the test with the validator's message.
        TestShop.loadConfig(config);
    }

    @Test
    public void fromVersion320TicketsAndReprintsGoToTheV3Api() throws Exception {
        // The same instance serves both versions, so the URLs are worked out from the current
        // config on each call.
        WebService service = WebService.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(service.getRequestTicketURL().endsWith("/service.ashx?action=requestTicket"));
        assertTrue(service.getPrintTicketRequestURL().endsWith("/service.ashx?action=reprint"));
        // 3.2.0 is the version at which both requests move to /api/v3.
        load("version", "3.2.0");
        assertTrue(service.getRequestTicketURL().endsWith("/api/v3/requestTicket"));
        assertTrue(service.getPrintTicketRequestURL().endsWith("/api/v3/reprint"));
    }

    @Test
    public void theTicketColumnIsTheFirstGroupWhoseRangeHoldsThePeople() {
        QueueConfig config = QueueConfig.getInstance();
        assertEquals(0, config.getTicketColumn(1));
        assertEquals(0, config.getTicketColumn(2));
        assertEquals(1, config.getTicketColumn(3));
        assertEquals(1, config.getTicketColumn(4));
        assertEquals(2, config.getTicketColumn(5));
        // max -1 is open-ended; a number below every range falls back to the last group
        assertEquals(2, config.getTicketColumn(40));
        // 0 lies below every range, so it goes to the last group, index 2.
        assertEquals(2, config.getTicketColumn(0));
    }

    @Test
    public void aPanelReplyFillsTheGroupsNumbersFlagsAndIvrsStates() throws Exception {
        QueueListInstance.getInstance().updateTicketList(panel());

        List<TicketList> table = QueueListInstance.getInstance().getQueueTable();
        // Three groups, as in the config; table2 is empty.
        assertEquals(3, table.size());
        assertEquals(3, table.get(0).getTicketList().size());
        assertEquals(1, table.get(1).getTicketList().size());
        assertEquals(0, table.get(2).getTicketList().size());
        Ticket second = table.get(0).getTicketList().get(1);
        assertEquals("002", second.getTicketNumber());
        assertEquals(2, second.getIndex());
        // Built as "A" plus the number, not taken from the reply's fullTicketNo, which is "X002".
        assertEquals("A002", second.getFullTicket());
        assertTrue(table.get(0).getTicketList().get(0).isTicketCalled());
        // Four grouped tickets, one for each entry of the reply's "all" array.
        assertEquals(4, QueueListInstance.getInstance().getGroupedTickets().size());

        TicketGroup a = QueueConfig.getInstance().getQueueTypeList().get(0);
        // latest0 and nextCall0 from the reply are copied into group A.
        assertEquals("003", a.getLatestNumber());
        assertEquals("002", a.getNextCallNumber());
        assertEquals("", QueueConfig.getInstance().getQueueTypeList().get(2).getNextCallNumber());

        // pending, answer, none; fail in group B
        assertEquals(Ticket.IVRS_PENDING, table.get(0).getTicketList().get(0).getIvrsStatus());
        assertEquals(Ticket.IVRS_ANSWER, second.getIvrsStatus());
        // A ticket without ivrscallstatus gets -1.
        assertEquals(-1, table.get(0).getTicketList().get(2).getIvrsStatus());
        assertEquals(Ticket.IVRS_FAILED, table.get(1).getTicketList().get(0).getIvrsStatus());

        // From systemStatus: break 1 reads as true, service 0 as false, and printer 3 is kept as
        // it is.
        assertTrue(QueueConfig.getInstance().getBreakTimeModeEnabled());
        assertFalse(QueueConfig.getInstance().getServiceEnabled());
        assertEquals(3, QueueConfig.getInstance().getPrinterStatus());
        // the screen's actions need the service back on in later tests
        QueueConfig.getInstance().setServiceEnabled(true);
    }

    @Test
    public void pagesCountTicketsOfAGroupOfAllAndOfTheHistory() throws Exception {
        QueueListInstance.getInstance().updateTicketList(panel());
        // A history reply with one ticket in all and one in group B, and none in A.
        JSONObject review = new JSONObject().put("all", new JSONArray().put(ticket(1, "001", null)))
                .put("table0", new JSONArray()).put("table1", new JSONArray().put(ticket(1, "001", null)))
                .put("table2", new JSONArray());
        QueueListInstance.getInstance().updateReviewTicketList(review);

        List<TicketGroup> groups = QueueConfig.getInstance().getQueueTypeList();
        // A group with this prefix ID is counted over the "all" list: its four tickets at two a
        // page make 2 pages, and one history ticket makes 1.
        TicketGroup all = new TicketGroup();
        all.setPrefixID("100");
        // Worked at two a page: A's three tickets give 2 pages, B's one gives 1, and C's none give
        // 0.
        assertEquals(2, groups.get(0).getNumOfPages(false));
        assertEquals(1, groups.get(1).getNumOfPages(false));
        assertEquals(0, groups.get(2).getNumOfPages(false));
        assertEquals(2, all.getNumOfPages(false));
        assertEquals(3, all.getNumOfWaitingPeople());
        // Group A has no history tickets, so it has no history pages.
        assertEquals(0, groups.get(0).getNumOfPages(true));
        assertEquals(1, all.getNumOfPages(true));

        // the last page holds what is left
        TicketListAdapter adapter = new TicketListAdapter(RuntimeEnvironment.getApplication(), groups.get(0), false);
        // The first page is full with two tickets; page 1 holds only A003.
        assertEquals(2, adapter.getCount());
        adapter.setPage(1);
        assertEquals(1, adapter.getCount());
        assertEquals("003", ((Ticket) adapter.getItem(0)).getTicketNumber());
    }

    /** A001 (called), A002, A003 and B001, with IVRS states, as the server's updateTicketPanel reply. */
    private static JSONObject panel() throws Exception {
        // Group A: A001 is called and pending, A002 answered, A003 has no IVRS state; group B's
        // single ticket failed.
        JSONArray a = new JSONArray().put(ticket(0, "001", "pending").put("called", true))
                .put(ticket(0, "002", "answer")).put(ticket(0, "003", null));
        JSONArray b = new JSONArray().put(ticket(1, "001", "fail"));
        JSONArray all = new JSONArray();
        // "all" lists A's tickets and then B's, in that order.
        for (JSONArray group : new JSONArray[] {a, b})
            for (int i = 0; i < group.length(); i++)
                all.put(group.get(i));
        return new JSONObject()
                .put("systemStatus", new JSONObject().put("break", 1).put("sufficient", 0).put("service", 0)
                        .put("remote", 0).put("printer", 3))
                .put("all", all)
                .put("latest0", "003").put("nextCall0", "002").put("table0", a)
                .put("latest1", "001").put("nextCall1", "001").put("table1", b)
                .put("latest2", "").put("nextCall2", "").put("table2", new JSONArray());
    }

    private static JSONObject ticket(int group, String number, String ivrs) throws Exception {
        // pax is sent as a string, and fullTicketNo carries an "X" prefix so that it differs from
        // the derived full ticket.
        JSONObject t = new JSONObject().put("group", group).put("ticket", number).put("pax", "2")
                .put("timestamp", "12:00").put("seated", false).put("called", false).put("specialrequest", "")
                .put("fullTicketNo", "X" + number).put("speechTicketNo", "X" + number);
        // With a null state the key is left out entirely, not put with a null value.
        return ivrs == null ? t : t.put("ivrscallstatus", ivrs);
    }
}
