/*
 * Holds the button's font, background and border colors as Int values.
 */
package com.fenletor.usher.queue

class QueuingCustomization(val button: ButtonStyle) {
    class ButtonStyle(val fontColor: Int, val backgroundColor: Int, val borderColor: Int)
}
