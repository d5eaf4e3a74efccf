// Stand-in for the Star Micronics StarIO SDK class com.starmicronics.stario.StarIOPortException
// (no public Maven artifact).
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
