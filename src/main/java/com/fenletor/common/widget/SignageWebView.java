/*
 * WebView set up for unattended display of web content that retries failed loads by itself. Each
 * constructor runs init, which enables JavaScript and file access, turns off caching, renders in
 * software, hides the vertical scroll bar and blocks long presses. Host lookup, connect, timeout
 * and bad-URL errors each schedule a reload after an error-specific delay, and only one reload is
 * pending at a time. stop clears history and cache and cancels any pending reload. The context
 * must be an Activity, because reloads are run through its UI thread.
 */
package com.fenletor.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenletor.common.StoppableRunnable;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class SignageWebView extends WebView{
	private static final String TAG = SignageWebView.class.getSimpleName();
	private Context mContext;
	private StoppableRunnable reloadRunnable;
	private Handler reloadHandler;
    int oldHeight=0, oldWidth=0; 
    
	public SignageWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		init(context);
	}

	public SignageWebView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		init(context);
	}

	public SignageWebView(Context context) {
		super(context);	
		init(context);
	}
	
	
	private void init(Context context) {
		mContext= context;
		WebSettings webSetting = this.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setAllowContentAccess(true);
		// Plugin state is set only up to API 18.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webSetting.setPluginState(WebSettings.PluginState.ON);
		}
		webSetting.setAllowFileAccess(true);
		webSetting.setDefaultTextEncodingName("utf-8");
		// With LOAD_NO_CACHE every load is fetched from the network, so changed content shows up
		// on reload.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSetting.setAppCacheEnabled(false);
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			webSetting.setAllowFileAccessFromFileURLs(true);
		}
		this.setVerticalScrollBarEnabled(false);
		// Returning true consumes the long press, so no selection or context menu appears.
		this.setOnLongClickListener(	new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// disable long clicks
				return true; 
			}
		});
		this.setLongClickable(false);
		this.setTag("webview");


		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { 
			// On API 11 and above the view is drawn with a software layer instead of hardware
			// acceleration.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}

		this.setWebChromeClient(new WebChromeClient());
		this.setWebViewClient(new WebViewClient() { 
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Log.d(TAG, String.format("%1$d %2$s %3$s", errorCode, description, failingUrl));
				// Delays are 15 s for host lookup, 5 s for connect, 2 s for timeout and 5 s for
				// bad URL; any other error code schedules no retry.
				switch (errorCode) {
				case WebViewClient.ERROR_HOST_LOOKUP:
					postDelayedReload(15000l);
					break;
				case WebViewClient.ERROR_CONNECT:
					postDelayedReload(5000l);
					break;
				case WebViewClient.ERROR_TIMEOUT:
					postDelayedReload(2000l);
					break;
				case WebViewClient.ERROR_BAD_URL:
					postDelayedReload(5000l);
					break;
				} 
			}
		});
	}

	private void postDelayedReload(long miliseconds) {
		// Any earlier pending reload is cancelled first, so only the latest error's delay applies:
		// a connect error followed by a timeout leaves only the 2 s reload.
		stopReloadRunnable();
		reloadRunnable = new StoppableRunnable() {
			@Override
			public void stoppableRun() {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}
		}; 
		// The handler is bound to the calling thread's looper, which for WebViewClient callbacks
		// is the UI thread.
		reloadHandler = new Handler();
		reloadHandler.postDelayed(reloadRunnable, miliseconds);
		Log.d(TAG, String.format("Reload %1$s after %2$dms", getUrl(), miliseconds));
	}

	public void stop() {
		clearHistory();
		clearCache(true);
		stopReloadRunnable();
	}

	private void stopReloadRunnable() {
		if (reloadRunnable != null) {
			reloadRunnable.stop();
			// Removing the callback from the handler queue keeps a reload that is still waiting
			// from running.
			reloadHandler.removeCallbacks(reloadRunnable);
		}
	}

}
