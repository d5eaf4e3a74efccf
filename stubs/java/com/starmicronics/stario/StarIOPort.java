// Stand-in for the Star Micronics StarIO SDK class com.starmicronics.stario.StarIOPort (no public
// Maven artifact). A plain device stand-in: searchPrinter finds the ports in DEVICES whose name
// starts with the asked interface ("TCP:", "USB:"; empty unless a test adds some); getPort opens
// any non-empty port name; the bytes written between beginCheckedBlock and endCheckedBlock are one
// job, kept in PRINTED (newest last) for tests to see. Both blocks report STATUS, which a test may
// change.
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StarIOPort {
    /** The ports a search finds. */
    public static final List<PortInfo> DEVICES = new ArrayList<>();
    /** The data of each finished checked block, newest last. */
    public static final List<byte[]> PRINTED = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The status every port reports. */
    public static StarPrinterStatus STATUS = new StarPrinterStatus();

    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private boolean released;

    private StarIOPort() {
    }

    public static List<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        List<PortInfo> found = new ArrayList<>();
        for (PortInfo portInfo : new ArrayList<>(DEVICES)) {
            if (portInfo.getPortName().startsWith(target)) found.add(portInfo);
        }
        return found;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        if (portName == null || portName.isEmpty()) throw new StarIOPortException("Failed to open port");
        return new StarIOPort();
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) port.released = true;
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        checkOpen();
        job.reset();
        return STATUS;
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        checkOpen();
        job.write(data, offset, size);
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        checkOpen();
        PRINTED.add(job.toByteArray());
        job.reset();
        return STATUS;
    }

    private void checkOpen() throws StarIOPortException {
        if (released) throw new StarIOPortException("Port is released");
    }
}
