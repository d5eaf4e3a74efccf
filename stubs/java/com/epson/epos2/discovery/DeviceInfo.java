// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.discovery.DeviceInfo (no public Maven
// artifact): a found printer, named by its connection target.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String target;

    public DeviceInfo(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
