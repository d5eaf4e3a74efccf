// Stand-in for the Epson ePOS2 SDK interface com.epson.epos2.discovery.DiscoveryListener (no
// public Maven artifact).
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
