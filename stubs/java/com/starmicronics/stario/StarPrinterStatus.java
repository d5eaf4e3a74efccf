// Stand-in for the Star Micronics StarIO SDK class com.starmicronics.stario.StarPrinterStatus (no
// public Maven artifact). Only the fields the app reads; all false means a ready printer.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean cutterError;
    public boolean overTemp;
}
