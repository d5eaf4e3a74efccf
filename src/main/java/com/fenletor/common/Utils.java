package com.fenletor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	private static final int URL_TIMEOUT = 5000;

	/**
	 * Hides the status and navigation bars in sticky immersive mode: a swipe shows them for a
	 * moment and they hide again.
	 */
	public static void setStickFullScreen(View decorView) {
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Shows or hides the system bars for every app through the global immersive policy. Needs root.
	 */
	public static void setCombinedBarVisibility(boolean visible) {
		runAsRoot(visible ? "settings put global policy_control null" : "settings put global policy_control immersive.full=*");
	}

	/**
	 * Reboots through su; without root, asks the PowerManager, which only a system app may do.
	 */
	public static void rebootDevice(Context context) {
		if (runAsRoot("reboot")) {
			return;
		}
		try {
			((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
		} catch (Exception e) {
			Log.e(TAG, "reboot", e);
		}
	}

	private static boolean runAsRoot(String command) {
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
			return process.waitFor() == 0;
		} catch (Exception e) {
			Log.e(TAG, "su -c " + command, e);
			return false;
		}
	}

	/** The entries of first followed by those of second. */
	public static <T> T[] concat(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** The entries without repeats, each kept at its first place. */
	public static <T> T[] unquie(T[] array) {
		LinkedHashSet<T> set = new LinkedHashSet<>(Arrays.asList(array));
		return set.toArray(Arrays.copyOf(array, 0));
	}

	/** The entries of source that are not in remove. */
	public static <T> T[] removeAllMatch(T[] source, T[] remove) {
		List<T> list = new ArrayList<>(Arrays.asList(source));
		list.removeAll(Arrays.asList(remove));
		return list.toArray(Arrays.copyOf(source, 0));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** True when the URL's server answers at all, whatever the status code. */
	public static boolean checkConnection(String url) {
		try {
			HttpURLConnection connection = openHead(url);
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "no connection to " + url + " : " + e);
			return false;
		}
	}

	/** The server's Last-Modified time of the URL in milliseconds, or 0 when unknown. */
	public static long getLastModified(String url) {
		try {
			HttpURLConnection connection = openHead(url);
			long lastModified = connection.getLastModified();
			connection.disconnect();
			return lastModified;
		} catch (IOException e) {
			Log.e(TAG, "last modified of " + url, e);
			return 0;
		}
	}

	/** The size in the largest fitting unit, e.g. 1536 gives "1.5 KB". */
	public static String toReadableFileSize(long size) {
		if (size <= 0) return "0 B";
		final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/** True when the server answers the URL with 200 OK. */
	public static boolean checkUrlExistable(String url) {
		try {
			HttpURLConnection connection = openHead(url);
			int code = connection.getResponseCode();
			connection.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(TAG, "check " + url, e);
			return false;
		}
	}

	/** The body of a GET on the URL, or null when it cannot be read. */
	public static String getUrlResponse(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(URL_TIMEOUT);
			connection.setReadTimeout(URL_TIMEOUT);
			StringBuilder response = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			return response.toString();
		} catch (IOException e) {
			Log.e(TAG, "get " + url, e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The files in folder whose names match regex, oldest first, or null when the folder cannot be
	 * listed.
	 */
	public static File[] listFilesMatching(File folder, final String regex) {
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().matches(regex);
			}
		});
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
		}
		return files;
	}

	private static HttpURLConnection openHead(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(URL_TIMEOUT);
		connection.setReadTimeout(URL_TIMEOUT);
		connection.setRequestMethod("HEAD");
		return connection;
	}
}
