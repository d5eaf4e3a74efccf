// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.printer.PrinterStatusInfo (no public
// Maven artifact). The fields start as a connected, online printer with paper; a test may change
// them (Printer.getStatus hands out the printer's current status).
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    public int connection = Printer.TRUE;
    public int online = Printer.TRUE;
    public int coverOpen = Printer.FALSE;
    public int paper = Printer.PAPER_OK;

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getCoverOpen() {
        return coverOpen;
    }

    public int getPaper() {
        return paper;
    }
}
