// Stand-in for the Epson ePOS2 SDK interface com.epson.epos2.printer.ReceiveListener (no public
// Maven artifact): the callback that reports a sent print job's result.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
