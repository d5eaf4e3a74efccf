// Stand-in for the Star Micronics StarIO SDK class com.starmicronics.stario.PortInfo (no public
// Maven artifact): one found printer port.
package com.starmicronics.stario;

public class PortInfo {
    private final String portName;
    private final String macAddress;
    private final String modelName;
    private final String usbSerialNumber;

    public PortInfo(String portName, String macAddress, String modelName, String usbSerialNumber) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
        this.usbSerialNumber = usbSerialNumber;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUSBSerialNumber() {
        return usbSerialNumber;
    }
}
