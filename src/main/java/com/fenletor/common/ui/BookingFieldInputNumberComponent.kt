/*
 * Provides a bordered number stepper: an edit text holding a whole number between a minus and a
 * plus button. The current number lives in the value field and is reported through a weakly held
 * OnValueChangedListener. Each constructor inflates the child layout into this LinearLayout, gives
 * the container its own copy of the border background, and rebuilds both button backgrounds so the
 * minus button rounds only its bottom-left corner and the plus button only its bottom-right.
 * Button clicks go through calculation, which changes value, notifies the listener through
 * updateValue and rewrites the text, while typed digits are read back only when the edit text
 * loses focus. setValue registers the listener, and applyStyle recolors text, pressed button
 * backgrounds and divider lines after construction.
 */
package com.fenletor.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.fenletor.usher.R
import com.fenletor.usher.ui.NonActionEditText

import java.lang.ref.WeakReference

/**
 * Passes itself to its own edit text as a focus listener, so onFocusChange below handles that
 * field's focus changes.
 */
class BookingFieldInputNumberComponent : LinearLayout, View.OnFocusChangeListener {

    /**
     * Held weakly, so this view does not keep the listener alive; once nothing else references it,
     * updateValue stops notifying. Each setValue call replaces it.
     */
    private var onValueChangedListenerWeakReference: WeakReference<OnValueChangedListener>? = null

    /**
     * Starts at -1, so a view built without setValue shows "-1", and plus from there yields 0.
     * Minus never lowers it below 1, and typed input is accepted only if positive, but setValue
     * accepts 0.
     */
    private var value: Int = -1

    /**
     * Called after every button press, even when minus leaves the number unchanged at 1, and after
     * a valid typed number on focus loss; setValue does not call it.
     */
    interface OnValueChangedListener {
        fun onValueChanged(value: Int)
    }

    /**
     * Order matters: the layout must be inflated before any findViewById, the four lateinit
     * drawables must be assigned before applyStyle can read them, and setupView runs last so the
     * edit text shows the initial value.
     */
    @JvmOverloads
    constructor(context: Context) : super(context) {
        // Builds a new drawable from the resource's constant state and mutates it, so changes to
        // this view's border do not reach other drawables loaded from the same resource.
        context.resources.getDrawable(R.drawable.booking_detail_field_border_background).let {
            background = it.constantState!!.newDrawable().mutate()
        }
        // attachToRoot is true, so the inflated children are added directly under this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_input_number_component, this, true)
        val radius = resources.getDimension(R.dimen.booking_detail_field_border_radius)
        // Mutates the minus button's current background and builds a new drawable from its
        // constant state; the next block installs that new drawable on the button.
        findViewById<Button>(R.id.button_booking_field_input_people_component_minus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            // The new drawable must be a StateListDrawable whose first two children are
            // GradientDrawable instances, or the casts below throw ClassCastException; the !!
            // above throws if the background has no constant state.
            findViewById<Button>(R.id.button_booking_field_input_people_component_minus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    // The first child is kept as the pressed background and the second as the
                    // normal one; applyStyle recolors only the first.
                    minusButtonPressedBackground = it
                    // GradientDrawable takes radii as x/y pairs for top-left, top-right,
                    // bottom-right and bottom-left, so only the last pair (bottom-left) is
                    // rounded; a radius of 8 gives {0,0,0,0,0,0,8,8}.
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
                (drawables[1] as GradientDrawable).let {
                    minusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
            }
        }
        findViewById<Button>(R.id.button_booking_field_input_people_component_plus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_plus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    plusButtonPressedBackground = it
                    // Indices 4 and 5 are the bottom-right pair, so the plus button rounds only
                    // its bottom-right corner, the mirror of the minus button.
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
                (drawables[1] as GradientDrawable).let {
                    plusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
            }
        }
        // Listeners are attached only after the children exist; setupView then writes value into
        // the edit text.
        setupOnClickListener()
        addOnFocusChangeListener()
        setupView()
    }

    /**
     * Same steps as the single-argument constructor, except parseAttributes runs before setupView.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        context.resources.getDrawable(R.drawable.booking_detail_field_border_background).let {
            background = it.constantState!!.newDrawable().mutate()
        }
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_input_number_component, this, true)
        val radius = resources.getDimension(R.dimen.booking_detail_field_border_radius)
        findViewById<Button>(R.id.button_booking_field_input_people_component_minus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_minus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    minusButtonPressedBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
                (drawables[1] as GradientDrawable).let {
                    minusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
            }
        }
        findViewById<Button>(R.id.button_booking_field_input_people_component_plus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_plus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    plusButtonPressedBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
                (drawables[1] as GradientDrawable).let {
                    plusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
            }
        }
        setupOnClickListener()
        addOnFocusChangeListener()
        parseAttributes(attrs)
        setupView()
    }

    /**
     * Same setup again, forwarding defStyleAttr to the LinearLayout super constructor.
     */
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        context.resources.getDrawable(R.drawable.booking_detail_field_border_background).let {
            background = it.constantState!!.newDrawable().mutate()
        }
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_input_number_component, this, true)
        val radius = resources.getDimension(R.dimen.booking_detail_field_border_radius)
        findViewById<Button>(R.id.button_booking_field_input_people_component_minus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_minus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    minusButtonPressedBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
                (drawables[1] as GradientDrawable).let {
                    minusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
            }
        }
        findViewById<Button>(R.id.button_booking_field_input_people_component_plus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_plus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    plusButtonPressedBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
                (drawables[1] as GradientDrawable).let {
                    plusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
            }
        }
        setupOnClickListener()
        addOnFocusChangeListener()
        parseAttributes(attrs)
        setupView()
    }

    /**
     * Same setup again, forwarding both defStyleAttr and defStyleRes to the super constructor.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        context.resources.getDrawable(R.drawable.booking_detail_field_border_background).let {
            background = it.constantState!!.newDrawable().mutate()
        }
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_input_number_component, this, true)
        val radius = resources.getDimension(R.dimen.booking_detail_field_border_radius)
        findViewById<Button>(R.id.button_booking_field_input_people_component_minus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_minus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    minusButtonPressedBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
                (drawables[1] as GradientDrawable).let {
                    minusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                }
            }
        }
        findViewById<Button>(R.id.button_booking_field_input_people_component_plus).let {
            it.background.mutate().let { drawable: Drawable ->
                drawable.constantState!!.newDrawable()
            }
        }.let {
            findViewById<Button>(R.id.button_booking_field_input_people_component_plus).setBackgroundDrawable(it)
            (it as StateListDrawable).let { stateListDrawable: StateListDrawable ->
                stateListDrawable.constantState as DrawableContainer.DrawableContainerState
            }.let { drawableContainerState: DrawableContainer.DrawableContainerState ->
                drawableContainerState.children
            }.let { drawables: Array<Drawable> ->
                (drawables[0] as GradientDrawable).let {
                    plusButtonPressedBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
                (drawables[1] as GradientDrawable).let {
                    plusButtonBackground = it
                    it.cornerRadii =
                        floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                }
            }
        }
        setupOnClickListener()
        addOnFocusChangeListener()
        parseAttributes(attrs)
        setupView()
    }

    private fun parseAttributes(attrs: AttributeSet) {

    }

    private fun setupView() {
        invalidateLayout()
    }

    /**
     * Each click runs a full step through calculation: new value, listener notification, then a
     * text refresh.
     */
    private fun setupOnClickListener() {
        findViewById<Button>(R.id.button_booking_field_input_people_component_minus).setOnClickListener {
            calculation(Operator.Minus)
        }
        findViewById<Button>(R.id.button_booking_field_input_people_component_plus).setOnClickListener {
            calculation(Operator.Plus)
        }
    }

    /**
     * Hands this component to the edit text's addOnFocusChangeListener, making onFocusChange the
     * handler it receives.
     */
    private fun addOnFocusChangeListener() {
        findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).addOnFocusChangeListener(
            this
        )
    }

    /**
     * Derives the next number from value, not from the edit text, so digits typed but not yet
     * committed by a focus loss are ignored and then overwritten by invalidateLayout.
     */
    private fun calculation(operator: Operator) {
        when (operator) {
            Operator.Minus -> {
                // Minus decrements only above 1: 3 gives 2, while 1, 0 or -1 stay as they are, and
                // the unchanged number is still passed to updateValue.
                value.takeIf {
                    it > 1
                }?.let {
                    it - 1
                } ?: value
            }

            // Plus has no upper bound; at Int.MAX_VALUE the addition wraps to Int.MIN_VALUE.
            Operator.Plus -> {
                value + 1
            }
        }.let {
            updateValue(it)
        }
        // Runs after the listener, so the field always ends up showing value.
        invalidateLayout()
    }

    /**
     * Public so callers can resync the edit text with value, discarding any text it currently
     * holds.
     */
    fun invalidateLayout() {
        findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).setText(
            value.toString(),
            TextView.BufferType.EDITABLE
        )
    }

    /**
     * Stores value and the listener without notifying it. 0 is accepted and any negative number
     * throws.
     */
    @Throws(IllegalArgumentException::class)
    fun setValue(
        value: Int,
        onValueChangedListener: OnValueChangedListener
    ) {
        // takeIf on this returns null when value is negative, and the elvis then throws before the
        // listener or value is touched.
        takeIf {
            value >= 0
        } ?: throw IllegalArgumentException()
        onValueChangedListenerWeakReference = WeakReference(onValueChangedListener)
        this.value = value
        invalidateLayout()
    }

    fun getValue() = value

    /**
     * The only place user actions change value. The listener is looked up through the weak
     * reference on every call, so a collected or never-set listener is skipped.
     */
    private fun updateValue(newValue: Int) {
        value = newValue
        onValueChangedListenerWeakReference?.get()?.onValueChanged(value)
    }

    /**
     * Picks the branch in calculation; the when there must cover both objects to produce a value,
     * so a new case needs its own branch.
     */
    private sealed class Operator {
        object Minus : Operator()
        object Plus : Operator()
    }

    /**
     * Typed text reaches value only here. Gaining focus clears a lone "0" so the user types over
     * it, and losing focus normalises and checks the text.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            if (findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).text.toString() == "0") {
                findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).setText(
                    "",
                    TextView.BufferType.EDITABLE
                )
            }
        } else {
            val text =
                findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).text.toString()
            // Strips leading zeros but keeps the last digit, because the lookahead stops the match
            // from reaching the end: "007" becomes "7", "000" becomes "0", and "0" or "" stay
            // unchanged.
            val handledText = text.replaceFirst("^0+(?!$)".toRegex(), "")
            // Empty or non-positive input reverts the field to value without notifying: "000"
            // becomes "0", parses to 0 and is reverted, and "-5" is reverted the same way. Text
            // that is not a decimal Int, such as "abc" or "3000000000", makes parseInt throw
            // NumberFormatException.
            if (handledText.isEmpty() || Integer.parseInt(handledText) <= 0) {
                invalidateLayout()
            } else {
                // Rewrites the field only when zeros were stripped, so "12" stays as typed while
                // "012" is replaced by "12".
                if (text != handledText) {
                    findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).setText(
                        handledText,
                        TextView.BufferType.EDITABLE
                    )
                }
                // Notifies even when the parsed number equals the current value.
                updateValue(Integer.parseInt(handledText))
            }
        }
    }

    /**
     * Assigned in every constructor, so they are initialized before applyStyle can be called; only
     * the two pressed drawables are read afterwards.
     */
    private lateinit var minusButtonPressedBackground: GradientDrawable
    private lateinit var minusButtonBackground: GradientDrawable
    private lateinit var plusButtonPressedBackground: GradientDrawable
    private lateinit var plusButtonBackground: GradientDrawable

    /**
     * Colors are ARGB ints. buttonColor sets only the button labels; the buttons' normal-state
     * drawables and the outer border background keep their colors.
     */
    fun applyStyle(fontColor: Int, buttonColor: Int, pressedButtonBackgroundColor: Int, borderColor: Int) {
        findViewById<NonActionEditText>(R.id.editText_booking_field_number_of_people_value).setTextColor(fontColor)
        findViewById<Button>(R.id.button_booking_field_input_people_component_minus).setTextColor(buttonColor)
        findViewById<Button>(R.id.button_booking_field_input_people_component_plus).setTextColor(buttonColor)
        listOf(
            minusButtonPressedBackground,
            plusButtonPressedBackground,
        ).forEach {
            it.setColor(pressedButtonBackgroundColor)
        }
        // borderColor reaches only the two divider views, not the container's border drawable.
        findViewById<View>(R.id.view_booking_field_input_people_component_horizontal_line).setBackgroundColor(borderColor)
        findViewById<View>(R.id.view_booking_field_input_people_component_vertical_line).setBackgroundColor(borderColor)
    }
}
