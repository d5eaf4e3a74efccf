/*
 * Checks the rules the screens rely on, without a running server: phone validation by country code
 * and pattern, which inquiry buttons each ticket status offers, and the ticket column chosen for
 * each party size. Before each test the sample config is loaded into the QueueConfig singleton
 * through TestShop.loadConfig, with its phone pattern swapped for a stricter one.
 */
package com.fenletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.ui.aiaQueue.DialogInquiryFragment;
import com.fenletor.ui.telInput.DialogPhoneFragment;
import com.fenletor.ui.telInput.DialogPhonePresenter;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.queue.Ticket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The rules the AIA screens rest on, with the sample shop's config (groups A 1-2, B 3-4, C 5+ and
 * its status labels) and a phone pattern for HK and mainland numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class AiaRulesTest {
    @Before
    public void loadConfig() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/goqueue.json")), StandardCharsets.UTF_8)
                .replace("\"^([0-9]{8}|[0-9]{11})$\"", "\"^([569][0-9]{7}|1[0-9]{10})$\"");
        TestShop.loadConfig(new JSONObject(config));
    }

    @Test
    public void thePhoneNumberIsCheckedByTheLengthOfItsCountryCodeAndTheConfigsPattern() {
        DialogPhonePresenter phone = new DialogPhonePresenter(new DialogPhoneFragment());
        // Eight digits starting with 9 pass for +852.
        assertTrue(phone.validateTel("+852", "91234567"));
        assertFalse(phone.validateTel("+852", "9123456"));
        assertFalse(phone.validateTel("+852", "912345678"));
        // The right length but a leading 4, so the pattern rejects it.
        assertFalse(phone.validateTel("+852", "41234567"));
        // Eleven digits starting with 1 pass for +86; ten digits, or a leading 2, fail.
        assertTrue(phone.validateTel("+86", "13812345678"));
        assertFalse(phone.validateTel("+86", "1381234567"));
        assertFalse(phone.validateTel("+86", "23812345678"));
    }

    @Test
    public void theInquiryOffersReprintJumpAndBackQueuePerStatus() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        Ticket ticket = new Ticket();
        ticket.setPrefix("0");
        ticket.setTicketNumber("002");
        // status, number -> the status text, then Reprint, Jump and Back queue shown (V) or not (-)
        String[][] cases = {
                {"waiting", "A002", "Status: 等候中", "VV-"},
                {"noShow", "A002", "Status: 過號", "VVV"},
                {"handling", "A002", "Status: 服務中", "---"},
                {"completed", "A002", "Status: 已完成", "---"},
                {"noTicket", null, "No such ticket", "---"},
        };
        for (String[] c : cases) {
            // The status is also the fragment tag, so each case shows under a tag of its own.
            DialogInquiryFragment inquiry = DialogInquiryFragment.newInstance(c[0], c[1], ticket, "t1");
            inquiry.show(host.getSupportFragmentManager(), c[0]);
            // Lets the dialog be created before its views are read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = inquiry.getDialog();
            String shown = "";
            for (int id : new int[] {R.id.button_reprint, R.id.button_jump_queue, R.id.button_back_queue})
                shown += d.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-";
            // Status text and buttons are compared together, and the message names the failing
            // case.
            assertEquals(c[0] + " " + c[1], c[2] + " " + c[3], ((TextView) d.findViewById(R.id.textview_ticket_status)).getText() + " " + shown);
            // The ticket number row is GONE when no number is passed.
            assertEquals(c[1] == null ? View.GONE : View.VISIBLE, d.findViewById(R.id.textview_ticket_no).getVisibility());
            // Dismissed before the next case shows on the same host.
            inquiry.dismiss();
        }
    }

    @Test
    public void theAiaRequestsTicketColumnIsTheGroupWhoseRangeHoldsTheGroupsMinimum() {
        // Index is the party size, from 0 to 12.
        int[] column = new int[13];
        for (int people = 0; people <= 12; people++)
            column[people] = QueueConfig.getInstance().getTicketColumn(people);
        // Sizes 1-2 map to column 0 and 3-4 to column 1; 5 and above map to column 2, and so does
        // 0.
        assertEquals("[2, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2]", java.util.Arrays.toString(column));
    }
}
