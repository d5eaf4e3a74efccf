package com.fenletor.usher.common

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that reports each edit as four parts of text: the text before the edited range,
 * the text that the edit replaced, the text that it put in, and the text after the range. Joining
 * before, aNew and after gives the whole new text.
 */
abstract class TextViewListener : TextWatcher {

    private var old: String? = null

    abstract fun onTextChanged(before: String?, old: String?, aNew: String?, after: String?)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        old = s?.subSequence(start, start + count)?.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val text = s?.toString() ?: return
        onTextChanged(text.substring(0, start), old, text.substring(start, start + count), text.substring(start + count))
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
