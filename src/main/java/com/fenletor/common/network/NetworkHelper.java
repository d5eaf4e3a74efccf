package com.fenletor.common.network;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import com.fenletor.usher.R;
import com.fenletor.usher.common.ConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network helpers: the device's IP address, Wi-Fi channels, switching Wi-Fi, and the known
 * networks of the Wi-Fi config file.
 *
 * The Wi-Fi config file (ConfigManager.LOCAL_PROJECT_DIR + WIFI_CONFIG_FILE_NAME) lists networks
 * either as XML
 * <pre>
 * &lt;wificonfig&gt;
 *     &lt;network&gt;
 *         &lt;ssid&gt;MyShop&lt;/ssid&gt;
 *         &lt;password&gt;secret&lt;/password&gt;
 *         &lt;security&gt;WPA&lt;/security&gt;   (WPA, WEP or NONE; without it: WPA with a password, else NONE)
 *         &lt;hidden&gt;false&lt;/hidden&gt;
 *     &lt;/network&gt;
 * &lt;/wificonfig&gt;
 * </pre>
 * or as a JSON array with the same keys: [{"ssid": "MyShop", "password": "secret", ...}].
 */
public class NetworkHelper {
	private static final String TAG = NetworkHelper.class.getSimpleName();

	private static final String KEY_NETWORK = "network";
	private static final String KEY_SSID = "ssid";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SECURITY = "security";
	private static final String KEY_HIDDEN = "hidden";

	private static final String SECURITY_WEP = "WEP";
	private static final String SECURITY_NONE = "NONE";
	private static final String SECURITY_WPA = "WPA";

	/** Frequency (MHz) to channel, filled by setChannelMapping. */
	private static final SparseIntArray channelMapping = new SparseIntArray();

	/** The networks read by setWifiNetwork, added by addWifiConfigures. */
	private static List<WifiConfiguration> wifiConfigurations = Collections.emptyList();

	/** The first IPv4 address of an interface that is up and not loopback, or null. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			Log.e(TAG, "local ip address", e);
		}
		return null;
	}

	/**
	 * The Wi-Fi channel of a frequency in MHz, e.g. 2412 gives 1 and 5180 gives 36, from the
	 * mapping that setChannelMapping loaded; -1 when unknown.
	 */
	public static int convertFrequency2Channel(int frequency) {
		return channelMapping.get(frequency, -1);
	}

	/** Loads the frequency-to-channel table from the resources. */
	public static void setChannelMapping(Resources resources) {
		int[] frequencies = resources.getIntArray(R.array.wifi_channel_frequencies);
		int[] channels = resources.getIntArray(R.array.wifi_channel_numbers);
		synchronized (channelMapping) {
			channelMapping.clear();
			for (int i = 0; i < frequencies.length && i < channels.length; i++) {
				channelMapping.put(frequencies[i], channels[i]);
			}
		}
	}

	/**
	 * Switches Wi-Fi off and on again, e.g. to wake a sleeping Wi-Fi. Blocks up to 5 s while it
	 * goes off, so call it off the main thread.
	 */
	public static void toggleWifiEnabled(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		if (wifiManager == null) return;
		wifiManager.setWifiEnabled(false);
		for (int i = 0; i < 50 && wifiManager.isWifiEnabled(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		wifiManager.setWifiEnabled(true);
	}

	public static void setWifiEnabled(Context context, boolean enabled) {
		WifiManager wifiManager = getWifiManager(context);
		if (wifiManager != null && wifiManager.isWifiEnabled() != enabled) {
			wifiManager.setWifiEnabled(enabled);
		}
	}

	/**
	 * Reads the networks of the Wi-Fi config file; with no file or an unreadable one there are
	 * none.
	 */
	public static void setWifiNetwork() {
		List<WifiConfiguration> configurations = new ArrayList<>();
		File file = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
		if (file.exists()) {
			try {
				String content = readFile(file).trim();
				if (content.startsWith("[")) {
					readJsonNetworks(content, configurations);
				} else {
					readXmlNetworks(content, configurations);
				}
			} catch (IOException | JSONException | XmlPullParserException e) {
				Log.e(TAG, "read " + file.getAbsolutePath(), e);
				configurations.clear();
			}
		}
		Log.d(TAG, configurations.size() + " wifi networks configured");
		wifiConfigurations = configurations;
	}

	/**
	 * Adds the networks that setWifiNetwork read to the Wi-Fi manager (a network of the same SSID
	 * that is already known is updated), enables them and reconnects.
	 */
	public static void addWifiConfigures(WifiManager wifiManager) {
		if (wifiManager == null || wifiConfigurations.isEmpty()) return;
		List<WifiConfiguration> known = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration configuration : wifiConfigurations) {
			int networkId = -1;
			if (known != null) {
				for (WifiConfiguration knownConfiguration : known) {
					if (configuration.SSID.equals(knownConfiguration.SSID)) {
						configuration.networkId = knownConfiguration.networkId;
						networkId = wifiManager.updateNetwork(configuration);
						break;
					}
				}
			}
			if (networkId == -1) {
				networkId = wifiManager.addNetwork(configuration);
			}
			Log.d(TAG, "wifi network " + configuration.SSID + " id " + networkId);
			if (networkId != -1) {
				wifiManager.enableNetwork(networkId, false);
			}
		}
		wifiManager.saveConfiguration();
		wifiManager.reconnect();
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static String readFile(File file) throws IOException {
		InputStream input = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int count = input.read(data, read, data.length - read);
				if (count == -1) break;
				read += count;
			}
			return new String(data, 0, read, "UTF-8");
		} finally {
			input.close();
		}
	}

	private static void readJsonNetworks(String content, List<WifiConfiguration> configurations) throws JSONException {
		JSONArray networks = new JSONArray(content);
		for (int i = 0; i < networks.length(); i++) {
			JSONObject network = networks.getJSONObject(i);
			configurations.add(buildConfiguration(network.getString(KEY_SSID), network.optString(KEY_PASSWORD, ""),
					network.optString(KEY_SECURITY, ""), network.optBoolean(KEY_HIDDEN, false)));
		}
	}

	private static void readXmlNetworks(String content, List<WifiConfiguration> configurations) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(content));
		String ssid = null, password = "", security = "", tag = null;
		boolean hidden = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
				if (KEY_NETWORK.equals(tag)) {
					ssid = null;
					password = "";
					security = "";
					hidden = false;
				}
			} else if (event == XmlPullParser.TEXT && tag != null) {
				String text = parser.getText().trim();
				if (KEY_SSID.equals(tag)) ssid = text;
				else if (KEY_PASSWORD.equals(tag)) password = text;
				else if (KEY_SECURITY.equals(tag)) security = text;
				else if (KEY_HIDDEN.equals(tag)) hidden = Boolean.parseBoolean(text);
			} else if (event == XmlPullParser.END_TAG) {
				tag = null;
				if (KEY_NETWORK.equals(parser.getName()) && ssid != null && !ssid.isEmpty()) {
					configurations.add(buildConfiguration(ssid, password, security, hidden));
				}
			}
		}
	}

	private static WifiConfiguration buildConfiguration(String ssid, String password, String security, boolean hidden) {
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.SSID = "\"" + ssid + "\"";
		configuration.hiddenSSID = hidden;
		if (security.isEmpty()) {
			security = password.isEmpty() ? SECURITY_NONE : SECURITY_WPA;
		}
		if (SECURITY_NONE.equalsIgnoreCase(security)) {
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (SECURITY_WEP.equalsIgnoreCase(security)) {
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			configuration.wepKeys[0] = "\"" + password + "\"";
			configuration.wepTxKeyIndex = 0;
		} else {
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			configuration.preSharedKey = "\"" + password + "\"";
		}
		return configuration;
	}
}
