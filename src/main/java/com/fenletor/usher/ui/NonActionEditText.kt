/*
 * An EditText that blocks text-selection actions and keeps the cursor at the end of its text. It
 * refuses the cut/copy/paste action mode, replaces the selection handles with an invisible
 * drawable, switches off the insertion controller on each press and disables suggestions. Taps,
 * long presses and gaining focus each post a move of the cursor to the end. Focus changes go
 * through an internal listener, which forwards them to one weakly held outside listener before
 * moving the cursor. The IME Done action dismisses the keyboard through the hosting Activity.
 */
package com.fenletor.usher.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.fenletor.common.Kotlin
import com.fenletor.usher.R
import java.lang.ref.WeakReference

@SuppressLint("AppCompatCustomView")
internal class NonActionEditText : EditText {
    /**
     * Holds at most one outside focus listener, set only through addOnFocusChangeListener. It is
     * held weakly, so the caller must keep its own strong reference, or notifications stop once
     * the listener is collected.
     */
    private var masterOnFocusChangeListener: WeakReference<OnFocusChangeListener>? = null

    /**
     * All three constructors run the same setup in the same order. setOnFocusChangeListener
     * installs the internal listener here, which is why outside code must register through
     * addOnFocusChangeListener instead of replacing it.
     */
    constructor(context: Context) : super(context) {
        setBackground()
        setCursorDrawable()
        setOnClickListener()
        setOnLongClickListener()
        setCustomSelectionActionModeCallback()
        setOnFocusChangeListener()
        setOnEditorActionListener()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setBackground()
        setCursorDrawable()
        setOnClickListener()
        setOnLongClickListener()
        setCustomSelectionActionModeCallback()
        setOnFocusChangeListener()
        setOnEditorActionListener()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setBackground()
        setCursorDrawable()
        setOnClickListener()
        setOnLongClickListener()
        setCustomSelectionActionModeCallback()
        setOnFocusChangeListener()
        setOnEditorActionListener()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // On every press the insertion flag is cleared before super handles the event, so it is
        // already false when the editor processes the touch.
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            setInsertionDisabled()
        }
        return super.onTouchEvent(event)
    }

    // Turns off the editor's insertion controller through reflection
    private fun setInsertionDisabled() {
        try {
            // If either reflected field is absent, the exception is swallowed and the touch goes
            // on with default behaviour.
            val editorField = TextView::class.java.getDeclaredField("mEditor")
            editorField.isAccessible = true
            val editor = editorField[this]

            val mInsertionControllerEnabledField = editor.javaClass.getDeclaredField("mInsertionControllerEnabled")
            mInsertionControllerEnabledField.isAccessible = true
            mInsertionControllerEnabledField[editor] = false
        } catch (ignore: Exception) {
        }
    }

    private fun setBackground() {
        background?.let {
            // Swaps in a mutated copy of the same drawable, so later changes affect only this view
            // and not other views built from the same resource.
            setBackground(it.constantState!!.newDrawable().mutate())
        }
    }

    // Replaces the editor's selection handles with an invisible drawable through reflection
    private fun setCursorDrawable() {
        // The drawable is loaded outside the try, so a missing resource throws from the
        // constructor instead of being swallowed. All three handle fields receive the same
        // instance.
        val drawable = context.resources.getDrawable(R.drawable.invisible_text_select_handle)
        try {
            val mEditorField = TextView::class.java.getDeclaredField("mEditor")
            mEditorField.isAccessible = true
            val mEditor = mEditorField[this]
            val mSelectHandleLeftField = mEditor.javaClass.getDeclaredField("mSelectHandleLeft")
            val mSelectHandleRightField = mEditor.javaClass.getDeclaredField("mSelectHandleRight")
            val mSelectHandleCenterField = mEditor.javaClass.getDeclaredField("mSelectHandleCenter")
            mSelectHandleLeftField.isAccessible = true
            mSelectHandleRightField.isAccessible = true
            mSelectHandleCenterField.isAccessible = true
            mSelectHandleLeftField[mEditor] = drawable
            mSelectHandleRightField[mEditor] = drawable
            mSelectHandleCenterField[mEditor] = drawable
        } catch (ignore: Exception) {
        }
    }

    private fun setOnClickListener() {
        setOnClickListener(OnClickListener { moveCursorToEnd() })
    }

    private fun setOnLongClickListener() {
        setOnLongClickListener(View.OnLongClickListener {
            moveCursorToEnd()
            true
        })
    }

    private fun moveCursorToEnd() {
        // Posted so the selection is changed after the events already queued
        Handler().post {
            // If text is null, nothing happens. Otherwise the cursor goes to index length: for
            // "1234", setSelection(4) puts it after the last character.
            text?.length.let {length ->
                length?.let {
                    setSelection(length)
                }
            }
        }
    }

    private fun setCustomSelectionActionModeCallback() {
        customSelectionActionModeCallback = CustomActionModeCallback()
    }

    private class CustomActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        /**
         * Returning false makes the framework abort the selection action mode, so no cut, copy or
         * paste bar appears.
         */
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }
    }

    private fun setOnFocusChangeListener() {
        onFocusChangeListener = CustomOnFocusChangeListener()
    }

    private fun setOnEditorActionListener() {
        // The context must be an Activity, or this cast throws during construction. The listener
        // keeps it only weakly.
        setOnEditorActionListener(CustomOnEditorActionListener(context as Activity))
    }

    /**
     * Calling this again replaces the previous listener instead of adding a second one.
     */
    fun addOnFocusChangeListener(listener: OnFocusChangeListener) {
        // Don't use setOnFocusChangeListener directly by outside, since this class needs to listen to focus change event in order to move to end.
        masterOnFocusChangeListener = WeakReference(listener)
    }

    private fun notifyOnFocusChanged(v: View?, hasFocus: Boolean) {
        masterOnFocusChangeListener?.get()?.onFocusChange(v, hasFocus)
    }

    /**
     * @return false to disable the suggestion entirely.
     */
    override final fun isSuggestionsEnabled(): Boolean {
        return false
    }

    private class CustomOnFocusChangeListener : OnFocusChangeListener {
        /**
         * Ignores views that are not NonActionEditText. The outside listener is notified before
         * the cursor move is posted, and only gaining focus moves the cursor.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            (v as? NonActionEditText)?.let { editText ->
                editText.notifyOnFocusChanged(v, hasFocus)
                if (hasFocus) {
                    editText.moveCursorToEnd()
                }
            }
        }
    }

    private class CustomOnEditorActionListener(context: Context) : OnEditorActionListener {
        val contextWeakReference = WeakReference(context)

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Only the Done action is handled. The keyboard is dismissed through the Activity if
            // it is still reachable, and the event is consumed even when it is not. Any other
            // action returns false, which leaves it to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                contextWeakReference.get()?.let {
                    Kotlin.dismissKeyboard(it)
                }
                return true   // Return true to "consume" event
            }
            return false
        }
    }
}
