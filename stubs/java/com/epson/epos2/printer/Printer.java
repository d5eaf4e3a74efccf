// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.printer.Printer (no public Maven
// artifact). A plain device stand-in: connect accepts any non-empty target, sendData "prints" the
// images added since the last clear (kept in PRINTED, newest last, for tests to see) and reports
// CODE_SUCCESS with the current status to the ReceiveListener. A test may set STATUS to simulate a
// printer state.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_CENTER = 1;
    public static final int PAPER_OK = 0;
    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_EMPTY = 2;

    /** Images of the jobs sent so far, newest last. */
    public static final List<Bitmap> PRINTED = Collections.synchronizedList(new ArrayList<Bitmap>());
    /** The status every printer reports. */
    public static PrinterStatusInfo STATUS = new PrinterStatusInfo();

    private final List<Bitmap> commandBuffer = new ArrayList<>();
    private ReceiveListener receiveListener;
    private String target;
    private boolean inTransaction;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public void addTextAlign(int align) throws Epos2Exception {
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        commandBuffer.add(data.copy(Bitmap.Config.ARGB_8888, false));
    }

    public void addCut(int type) throws Epos2Exception {
    }

    public void clearCommandBuffer() {
        commandBuffer.clear();
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || target.isEmpty()) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        if (this.target != null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        this.target = target;
    }

    public void disconnect() throws Epos2Exception {
        if (target == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        target = null;
        inTransaction = false;
    }

    public PrinterStatusInfo getStatus() {
        if (target != null) return STATUS;
        PrinterStatusInfo disconnected = new PrinterStatusInfo();
        disconnected.connection = FALSE;
        disconnected.online = FALSE;
        return disconnected;
    }

    public void beginTransaction() throws Epos2Exception {
        if (target == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        inTransaction = true;
    }

    public void endTransaction() throws Epos2Exception {
        if (!inTransaction) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        inTransaction = false;
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (target == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        PRINTED.addAll(commandBuffer);
        commandBuffer.clear();
        if (receiveListener != null) {
            receiveListener.onPtrReceive(this, Epos2CallbackCode.CODE_SUCCESS, STATUS, null);
        }
    }
}
