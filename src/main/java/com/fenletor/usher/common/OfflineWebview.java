/*
 * Renders the current queues into a static HTML table and saves it under the offline folder, where
 * getWebViewURL points. createOfflineFile drives the flow: it builds a grid of escaped cell
 * strings, with one six-column group per queue type and one row per ticket position. It then wraps
 * the grid in HTML with a legend and a header row and overwrites the file. ticketLists is reloaded
 * from the queue table at several steps, so each read reflects the queue state at that moment.
 */
package com.fenletor.usher.common;

import android.text.TextUtils;
import android.util.Log;

import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.queue.TicketGroup;
import com.fenletor.usher.queue.TicketList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class OfflineWebview {
    private static final String TAG = OfflineWebview.class.getSimpleName();
    private static OfflineWebview instance;
    public static final String OFFLINE_FILE = File.separator + "queueinfo.html";
    /**
     * A call that sees a save in progress returns without writing.
     */
    private volatile boolean isSaving = false;
    private List<TicketList> ticketLists;
    /**
     * Each ticket group takes six cells: ticket, pax, called flag, create time, special requests
     * and an empty spacer.
     */
    private static final int NUM_OF_COLUMN_PER_GROUP = 6;

    public static OfflineWebview getInstance() {
        if (instance == null) {
            instance = new OfflineWebview();
        }

        return instance;
    }

    public String getWebViewURL() {
        return ConfigManager.LOCAL_OFFLINE_DIR + OFFLINE_FILE;
    }

    public void createOfflineFile() {
        if (isSaving) {
            return;
        }

        try {
            isSaving = true;
            File file = new File(ConfigManager.LOCAL_OFFLINE_DIR);
            if (!file.exists()) {
                // mkdir creates only the last level, so the project folder must already exist, for
                // example as made by ConfigManager.initProjectFolders.
                file.mkdir();
            }

            // Empty queues are written too, so the page never keeps tickets that have gone.
            writeStringToFile(getTicketListAsHtmlString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isSaving = false;
        }
    }

    /**
     * The longest queue sets the row count: queues of 3, 0 and 5 tickets give 5, and no queues
     * give 0.
     */
    private int getMaxRowCount() {
        int max = 0;
        ticketLists = QueueListInstance.getInstance().getQueueTable();
        for (TicketList ticketList : ticketLists) {
            max = Math.max(ticketList.getTicketList().size(), max);
        }
        return max;
    }

    private String getTicketListAsHtmlString() {
        ticketLists = QueueListInstance.getInstance().getQueueTable();
        String[][] ticketListArray = getTicketListAsHtmlArray();
        int maxRow = getMaxRowCount();

        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta charset='UTF-8' name = 'viewport' content = 'user-scalable = no'>");
        sb.append("<style>");
        sb.append("body{text-align: center; vertical-align:middle;} " +
                ".t{border-collapse:collapse;} " +
                ".t tr " +
                "td{text-align:center;" +
                "width:50px;" +
                "border: 1px solid black;" +
                "}");
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<table class='t'>");

        // The legend spans the full grid width; for example, 2 queue types give colspan 12.
        sb.append("<tr>" +
                "<td colspan='" + QueueConfig.getInstance().getQueueTypeList().size() * NUM_OF_COLUMN_PER_GROUP + "'>" +
                "0-有BB車," +
                "1-要BB椅," +
                "2-要BB餐具," +
                "3-有輪椅," +
                "4-可以分枱," +
                "5-要卡位," +
                "6-要窗口位," +
                "7-儲存蛋糕," +
                "8-要較安靜位置," +
                "9-坐較入位置," +
                "10-坐較出的位置" +
                "</td>" +
                "</tr>");

        sb.append("<tr>");
        // One header group per queue, labelled with that queue type's escaped prefix and five
        // fixed captions, matching the six data cells of each group.
        for (int col = 0; col < ticketLists.size(); col++) {
            sb.append("<td>");
            sb.append(TextUtils.htmlEncode(String.valueOf(((TicketGroup) QueueConfig.getInstance().getQueueTypeList().get(col)).getPrefixLabel())));
            sb.append("</td>");

            sb.append("<td>");
            sb.append("Pax");
            sb.append("</td>");

            sb.append("<td>");
            sb.append("Called");
            sb.append("</td>");

            sb.append("<td>");
            sb.append("Time");
            sb.append("</td>");

            sb.append("<td>");
            sb.append("SR");
            sb.append("</td>");

            sb.append("<td>");
            sb.append(" ");
            sb.append("</td>");
        }
        sb.append("</tr>");
        // Cells are already escaped or are fixed text, so they are appended unchanged.
        for (int row = 0; row < maxRow; row++) {
            sb.append("<tr>");
            for (int col = 0; col < ticketListArray[row].length; col++) {
                sb.append("<td>");
                sb.append(ticketListArray[row][col]);
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>");
        sb.append("</body>");
        sb.append("</html>");
        Log.d("HTML", sb.toString());
        return sb.toString();
    }

    private String[][] getTicketListAsHtmlArray() {
        int maxRow = getMaxRowCount();
        int maxCol = QueueConfig.getInstance().getQueueTypeList().size() * NUM_OF_COLUMN_PER_GROUP;
        // Every cell starts as an empty string, so a shorter queue leaves blank cells under its
        // group rather than missing ones.
        String[][] ticketListArray = new String[maxRow][maxCol];
        for (int i = 0; i < ticketListArray.length; i++) {
            Arrays.fill(ticketListArray[i], "");
        }
        // maxCol / 6 gives back the number of queue types, and each index i fills columns 6i to
        // 6i+5.
        for (int i = 0; i < maxCol / NUM_OF_COLUMN_PER_GROUP; i++) {
            putTicketGroupToColumn(i, ticketListArray);
        }
        return ticketListArray;
    }

    private void putTicketGroupToColumn(int col, String[][] ticketListArray) {
        // Row r holds the r-th ticket of this queue, so rows follow list order.
        for (int row = 0; row < ticketLists.get(col).getTicketList().size(); row++) {
            int arrCol = col * NUM_OF_COLUMN_PER_GROUP;
            Ticket ticket = ticketLists.get(col).getTicketList().get(row);
            ticketListArray[row][arrCol] = escapeHtml(ticket.getFullTicket());
            ticketListArray[row][arrCol + 1] = escapeHtml(ticket.getNumOfPeople());
            // The called flag shows as Yes or is left blank.
            ticketListArray[row][arrCol + 2] = ticket.isTicketCalled() ? "Yes" : "";
            ticketListArray[row][arrCol + 3] = escapeHtml(ticket.getCreateTime());
            ticketListArray[row][arrCol + 4] = escapeHtml(ticket.getSpecialRequests());
            ticketListArray[row][arrCol + 5] = "";
        }
    }

    /**
     * Returns null unchanged; any other text has HTML special characters such as < and & encoded.
     */
    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    private void writeStringToFile(String s) {
        if (TextUtils.isEmpty(s)) {
            Log.d(TAG, "Cannot write empty string to file.");
            return;
        }

        FileOutputStream outputStream = null;
        try {
            File file = new File(getWebViewURL());

            // Opened without append, so each save replaces the previous page. getBytes uses the
            // platform default charset, which is UTF-8 on Android and matches the page's meta
            // charset.
            outputStream = new FileOutputStream(file);
            outputStream.write(s.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
