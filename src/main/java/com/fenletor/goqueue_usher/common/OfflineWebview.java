/*
 * Turns the current queue table into an HTML page and writes it to queueinfo.html in the offline
 * folder, and getWebViewURL returns that file's path. The page has a label row, a header row and
 * then one row per ticket position, up to the length of the longest queue. Each queue takes six
 * cells: ticket, pax, called, time, special requests and a blank spacer. A String[][] pre-filled
 * with empty strings is built first, each queue's tickets are written into their block of cells,
 * and the page is then serialized. isSaving makes a call that arrives during a write return
 * without writing.
 */
package com.fenletor.goqueue_usher.common;

import android.text.TextUtils;
import android.util.Log;

import com.fenletor.goqueue_usher.queue.QueueListInstance;
import com.fenletor.goqueue_usher.queue.Ticket;
import com.fenletor.goqueue_usher.queue.TicketGroup;
import com.fenletor.goqueue_usher.queue.TicketList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class OfflineWebview {

	public static final String OFFLINE_FILE = File.separator + "queueinfo.html";
	
	private static final String TAG = OfflineWebview.class.getSimpleName();
	
	private static OfflineWebview instance;
	
	private List<TicketList> ticketLists;
	
	private volatile boolean isSaving = false;
	
	private final static int NUM_OF_COLUMN_PER_GROUP = 6;
	
	public static OfflineWebview getInstance(){
		if(instance == null){
			instance = new OfflineWebview();
		}
		return instance;
	}
	
	public String getWebViewURL(){
		return ConfigManager.LOCAL_OFFLINE_DIR + OFFLINE_FILE;
	}
	
	public void createOfflineFile(){
		if(isSaving)
			return;
		
		try{
			isSaving = true;
			
			File f = new File(ConfigManager.LOCAL_OFFLINE_DIR);
			if(!f.exists()){
				// mkdir creates only the last folder, so the project folder must already exist, as
				// initProjectFolders ensures.
				f.mkdir();
			}
		
			// Empty queues are written too, so the page never keeps tickets that have gone.
			writeStringToFile(getTicketListAsHtmlString());
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			isSaving = false;
		}
	}

	/**
	 * As a side effect, this also refreshes the ticketLists field.
	 */
	private int getMaxRowCount() {
		int maxRowCount = 0;
		ticketLists = QueueListInstance.getInstance().getQueueTable();
		for(TicketList curTicketList : ticketLists){
			maxRowCount = Math.max(curTicketList.getTicketList().size(), maxRowCount);
		}
		return maxRowCount;
	}
	
	private String getTicketListAsHtmlString(){
		ticketLists = QueueListInstance.getInstance().getQueueTable();
		String[][] bodyTicketRows = getTicketListAsHtmlArray();
		int maxRowCount = getMaxRowCount();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta charset='UTF-8' name = 'viewport' content = 'user-scalable = no'>");
		sb.append("<style>");
		sb.append("body{text-align: center; vertical-align:middle;} .t{border-collapse:collapse;} .t tr td{text-align:center;width:50px;border: 1px solid black;}");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append("<table class='t'>");
		//add labels
		sb.append("<tr><td colspan='" + QueueConfig.getInstance().getQueueTypeList().size() * 6 +"'>" +
				"0-有BB車,1-要BB椅,2-要BB餐具,3-有輪椅,4-可以分枱,5-要卡位,6-要窗口位,7-儲存蛋糕,8-要較安靜位置,9-坐較入位置,10-坐較出的位置" +
				"</td></tr>");
		sb.append("<tr>");
		// Each header uses the prefix label of the queue type at the same index, so the queue
		// table and the queue type list are read as parallel lists.
		for (int i = 0; i < ticketLists.size(); i++) {
			sb.append("<td>");
			sb.append(((TicketGroup) QueueConfig.getInstance().getQueueTypeList().get(i)).getPrefixLabel());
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
		// The row count matches the array's first dimension, since both come from getMaxRowCount.
		for(int i = 0; i < maxRowCount; i++){
			sb.append("<tr>");
			for(int j = 0; j < bodyTicketRows[i].length; j++){
				sb.append("<td>");
				sb.append(bodyTicketRows[i][j]);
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
	
	private String[][] getTicketListAsHtmlArray(){
		// With 3 queue types and a longest queue of 4 tickets, this creates 4 rows of 18 cells.
		String[][] bodyTicketsRows = new String[getMaxRowCount()][QueueConfig.getInstance().getQueueTypeList().size() * NUM_OF_COLUMN_PER_GROUP];
		
		for(int i = 0; i < bodyTicketsRows.length; i++){
			// Shorter queues leave these cells as empty strings, so the page shows blank cells
			// instead of "null".
			Arrays.fill(bodyTicketsRows[i], "");			
		}
		
		for(int i = 0 ; i < QueueConfig.getInstance().getQueueTypeList().size(); i++){
			putTicketGroupToColumn(i, bodyTicketsRows);
		}
		
		return bodyTicketsRows;
	}
	
	private void putTicketGroupToColumn(int column, String[][] bodyTicketRows){
		for(int j = 0; j < ticketLists.get(column).getTicketList().size(); j++){
			// Queue index 2 starts at cell 12 and fills cells 12 to 17.
			int startX = column * NUM_OF_COLUMN_PER_GROUP;
			Ticket t = (Ticket) ticketLists.get(column).getTicketList().get(j);
			int k = 0;
			bodyTicketRows[j][startX + k++] = t.getFullTicket();
			bodyTicketRows[j][startX + k++] = t.getNumOfPeople();
			bodyTicketRows[j][startX + k++] = t.isTicketCalled() ? "Yes" : "";
			bodyTicketRows[j][startX + k++] = t.getCreateTime();
			bodyTicketRows[j][startX + k++] = t.getSpecialRequests();
			bodyTicketRows[j][startX + k++] = "";
		}
	}
	
	private void writeStringToFile(String data){
		if(TextUtils.isEmpty(data)){
			Log.d(TAG, "Cannot write empty string to file.");
			return;
		}
		
		FileOutputStream os = null;
		try{
			File f = new File(getWebViewURL());
			// Without append mode, each write replaces the whole previous page.
			os = new FileOutputStream(f);
			// getBytes uses the platform default charset, which is UTF-8 on Android and matches
			// the page's meta charset.
			os.write(data.getBytes());
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			if(os != null){
				try{
					os.close();
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
}
