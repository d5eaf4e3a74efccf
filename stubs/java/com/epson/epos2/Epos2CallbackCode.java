// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.Epos2CallbackCode (no public Maven
// artifact). Only the success code that a print job's receive callback reports.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
}
