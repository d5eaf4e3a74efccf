/*
 * Appends timestamped error lines to a daily text file in the logs folder, can show each error as
 * a row in MainActivity's error bar, and can upload the day's file through WebService. The class
 * also listens for the upload result. appendErrorToLog stores its context in lastContext before
 * starting the upload, so that onFail can write a failure line with uploading turned off and
 * onSuccess can clear it. One shared instance is created lazily by getInstance.
 */
package com.fenletor.goqueue_usher.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;
import com.fenletor.goqueue_usher.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriter implements PostWebServiceListener{

	private final static String TAG = LogWriter.class.getSimpleName();
	
	private static LogWriter instance;
	
	/**
	 * Names the daily file "usher_" + yyyyMMdd + ".txt", so every call on the same day writes to
	 * the same file.
	 */
	SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat nowTime = new SimpleDateFormat("HH:mm:ss");
	
	public static LogWriter getInstance(){
		if(instance == null){
			instance = new LogWriter();
		}
		return instance;
	}
	
	/**
	 * The file is created only when missing. If the logs folder does not exist, createNewFile
	 * throws, and the exception is caught and printed here.
	 */
	public void createTodaysLog(){
		try{
			Calendar cal = Calendar.getInstance();
			String strFileName = "usher" + "_" + fileFormat.format(cal.getTime()) + ".txt";
			File file = new File(ConfigManager.LOCAL_LOGS_DIR, strFileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Convenience overload that always uploads the log file after writing.
	 */
	public void appendErrorToLog(Context context, final String error, final boolean draw){
		appendErrorToLog(context, error, draw, true);
	}
	
	/**
	 * Context of the most recent append. It is read by onFail and cleared by either callback, so
	 * only one upload is tracked at a time.
	 */
	private Context lastContext = null;
	
	public void appendErrorToLog(Context context, final String error, final boolean draw, boolean sendServer){
		try {			
			// create log if today's log has not been created
			createTodaysLog();
			
			// The time and the file name both come from the same Calendar reading, so the line
			// "HH:mm:ss:\t\t<error>" goes into the file for that same moment's date.
			Calendar cal = Calendar.getInstance();
			String time = nowTime.format(cal.getTime());
			String content = time + ":\t\t" + error;
			String strFileName = "usher" + "_" + fileFormat.format(cal.getTime()) + ".txt";
				
			final File file = new File(ConfigManager.LOCAL_LOGS_DIR, strFileName);
				
			// Opened in append mode, so earlier entries for the day are kept.
			FileOutputStream f_out = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(f_out);
				
			pw.println(content);
			pw.flush();
			pw.close();
			f_out.close();
			
			if(draw){
				appendErrorMessage(context, error);
			}

			// Set before the upload starts, so the callbacks can always find it.
			lastContext  = context;
			
			if(sendServer){
				WebService webService = WebService.getInstance(context);
				// The whole day's file is uploaded, not only the new line, and this object
				// receives the result.
				webService.new AsyncUploadLogFileWebServiceTask(file, this).execute();
			}
			
        } catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void appendErrorMessage(Context context, final String error) {
		// Only a MainActivity context gets the visible row. The view work is posted to the UI
		// thread because callers, including onFail, may run on other threads.
		if(context instanceof MainActivity){
			((MainActivity) context).runOnUiThread(
					new Runnable(){
						public void run() {
							LinearLayout errorBar = (LinearLayout) ((MainActivity) context).findViewById(R.id.error_bar);
							RelativeLayout newError = new RelativeLayout(context);
							
							// set timestamp
							RelativeLayout.LayoutParams timeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							timeLp.setMargins(50,0,0,0);
							TextView timestamp = new TextView(context);
							Calendar cal = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
							timestamp.setText(df.format(cal.getTime()) + ":");
							timestamp.setTextSize(25);
							timestamp.setTextColor(Color.WHITE);
							timestamp.setLayoutParams(timeLp);
							// Giving the timestamp an id lets the message be placed RIGHT_OF it
							// inside the row.
							timestamp.setId(1);
							newError.addView(timestamp);
							
							RelativeLayout.LayoutParams messageLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							messageLp.addRule(RelativeLayout.RIGHT_OF, timestamp.getId());
							TextView errorMsg = new TextView(context);
							errorMsg.setText(error);
							errorMsg.setTextSize(25);
							errorMsg.setTextColor(Color.WHITE);
							errorMsg.setLayoutParams(messageLp);
							newError.addView(errorMsg);
	
							RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							closeLp.setMargins(0,0,50,0);
							closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
							Button closeView = new Button(context);
							closeView.setText(context.getString(R.string.dialog_close));
							closeView.setTextSize(25);
							closeView.setTextColor(Color.WHITE);
							closeView.setLayoutParams(closeLp);
							closeView.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									// Removes only the row this button belongs to.
									errorBar.removeView(newError);
								}});
	
							newError.addView(closeView);
							errorBar.addView(newError);
							
							// Keeps at most two rows visible: adding a third removes the oldest
							// one, at index 0.
							if(errorBar.getChildCount() > 2){
								errorBar.removeViewAt(0);
							}
						}
			});
		}
	}

	@Override
	public void onSuccess(int id) {
		lastContext = null;
	}

	@Override
	public void onFail() {
		if(lastContext != null){
			// sendServer is false, so a failed upload writes a note without starting another
			// upload. A chain of failures therefore cannot keep uploading.
			appendErrorToLog(lastContext, lastContext.getString(R.string.error_upload_log), false, false);
			lastContext = null;
		}
	}

}
