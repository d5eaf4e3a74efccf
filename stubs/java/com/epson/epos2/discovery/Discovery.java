// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.discovery.Discovery (no public Maven
// artifact). There is no network search: start reports each device in DEVICES (empty unless a
// test adds some) to the listener, on the caller's thread.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

public class Discovery {
    /** The devices a search finds. */
    public static final List<DeviceInfo> DEVICES = new ArrayList<>();

    public static void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        if (listener == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        for (DeviceInfo device : new ArrayList<>(DEVICES)) {
            listener.onDiscovery(device);
        }
    }

    public static void stop() throws Epos2Exception {
    }
}
