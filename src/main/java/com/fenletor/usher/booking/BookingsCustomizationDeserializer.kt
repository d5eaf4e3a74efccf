/*
 * Turns a Gson JSON tree of colour settings into a BookingsCustomization by reading three
 * top-level colour strings and eight nested style objects, converting each string with
 * Color.parseColor into an ARGB Int. Each nested object is read into its own style value first,
 * and the finished styles are passed by position into the BookingsCustomization constructor. Every
 * key is required and there are no defaults, so a missing key, a section that is not an object or
 * a colour that cannot be parsed ends the whole deserialization with an exception.
 */
package com.fenletor.usher.booking

import android.graphics.Color

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.fenletor.usher.booking.BookingsCustomization.BookingDetailStyle
import com.fenletor.usher.booking.BookingsCustomization.ButtonStyle
import com.fenletor.usher.booking.BookingsCustomization.CalendarViewStyle
import com.fenletor.usher.booking.BookingsCustomization.CardViewStyle
import com.fenletor.usher.booking.BookingsCustomization.DisabledStyle
import com.fenletor.usher.booking.BookingsCustomization.EnabledStyle
import com.fenletor.usher.booking.BookingsCustomization.SearchBarStyle
import com.fenletor.usher.booking.BookingsCustomization.StatusStyle

import java.lang.reflect.Type

/**
 * The class holds no state, so one instance can serve any number of parses once Gson has it as the
 * deserializer for BookingsCustomization.
 */
class BookingsCustomizationDeserializer: JsonDeserializer<BookingsCustomization> {
    /**
     * Only json is read, and a new result is built from it on each call. Reading goes strictly
     * top-down, so the first missing or malformed value stops the call and nothing partial is
     * returned.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): BookingsCustomization {
        // A null element fails here with NullPointerException, and a root that is not an object,
        // such as an array, fails with IllegalStateException from asJsonObject.
        val jsonObject = json!!.asJsonObject

        // parseColor takes #RRGGBB or #AARRGGBB, plus a few colour names. For example "#FF0000"
        // gives 0xFFFF0000 because six-digit values are made fully opaque, while "#80FF0000" keeps
        // the 0x80 alpha. An unknown value throws IllegalArgumentException. A missing key makes
        // get return null, so asString fails before parseColor runs.
        val mainFontColor = Color.parseColor(jsonObject.get("mainFontColor").asString)
        val subFontColor = Color.parseColor(jsonObject.get("subFontColor").asString)
        val backgroundColor = Color.parseColor(jsonObject.get("backgroundColor").asString)

        // enabledStyle, disabledStyle and buttonStyle use the same three keys, fontColor,
        // backgroundColor and borderColor, and each reads them in the order its style constructor
        // takes them.
        val enabledStyleJsonObject = jsonObject.get("enabledStyle").asJsonObject
        val enabledFontColor = Color.parseColor(enabledStyleJsonObject.get("fontColor").asString)
        val enabledBackgroundColor = Color.parseColor(enabledStyleJsonObject.get("backgroundColor").asString)
        val enabledBorderColor = Color.parseColor(enabledStyleJsonObject.get("borderColor").asString)
        // All arguments are positional Int colours, so swapping two of them still compiles. The
        // order here must follow the EnabledStyle constructor, and the same holds for every style
        // built below.
        val enabledStyle = EnabledStyle(enabledFontColor, enabledBackgroundColor, enabledBorderColor)

        val disabledStyleJsonObject = jsonObject.get("disabledStyle").asJsonObject
        val disabledFontColor = Color.parseColor(disabledStyleJsonObject.get("fontColor").asString)
        val disabledBackgroundColor = Color.parseColor(disabledStyleJsonObject.get("backgroundColor").asString)
        val disabledBorderColor = Color.parseColor(disabledStyleJsonObject.get("borderColor").asString)
        val disabledStyle = DisabledStyle(disabledFontColor, disabledBackgroundColor, disabledBorderColor)

        val buttonStyleJsonObject = jsonObject.get("buttonStyle").asJsonObject
        val buttonFontColor = Color.parseColor(buttonStyleJsonObject.get("fontColor").asString)
        val buttonBackgroundColor = Color.parseColor(buttonStyleJsonObject.get("backgroundColor").asString)
        val buttonBorderColor = Color.parseColor(buttonStyleJsonObject.get("borderColor").asString)
        val buttonStyle = ButtonStyle(buttonFontColor, buttonBackgroundColor, buttonBorderColor)

        // Holds one colour per booking status, keyed waiting, arrived, cancelled and noShow. The
        // noShow key is camel-case in the JSON.
        val statusStyleJsonObject = jsonObject.get("statusStyle").asJsonObject
        val statusWaiting = Color.parseColor(statusStyleJsonObject.get("waiting").asString)
        val statusArrived = Color.parseColor(statusStyleJsonObject.get("arrived").asString)
        val statusCancelled = Color.parseColor(statusStyleJsonObject.get("cancelled").asString)
        val statusNoShow = Color.parseColor(statusStyleJsonObject.get("noShow").asString)
        val statusStyle = StatusStyle(statusWaiting, statusArrived, statusCancelled, statusNoShow)

        val cardViewStyleJsonObject = jsonObject.get("cardViewStyle").asJsonObject
        val cardMainFontColor = Color.parseColor(cardViewStyleJsonObject.get("mainFontColor").asString)
        val cardSubFontColor = Color.parseColor(cardViewStyleJsonObject.get("subFontColor").asString)
        val cardBackgroundColor = Color.parseColor(cardViewStyleJsonObject.get("backgroundColor").asString)
        val cardBorderColor = Color.parseColor(cardViewStyleJsonObject.get("borderColor").asString)
        val cardFlagIconColor = Color.parseColor(cardViewStyleJsonObject.get("flagIconColor").asString)
        val cardFlagBackgroundColor = Color.parseColor(cardViewStyleJsonObject.get("flagBackgroundColor").asString)
        val cardViewStyle = CardViewStyle(cardMainFontColor, cardSubFontColor, cardBackgroundColor, cardBorderColor,
                                          cardFlagIconColor, cardFlagBackgroundColor)

        // This is the largest colour group, with eleven keys. The CalendarViewStyle call below
        // passes them in the same order they are read here.
        val calendarViewStyleJsonObject = jsonObject.get("calendarViewStyle").asJsonObject
        val calendarFontColor = Color.parseColor(calendarViewStyleJsonObject.get("fontColor").asString)
        val calendarMonthFontColor = Color.parseColor(calendarViewStyleJsonObject.get("monthFontColor").asString)
        val calendarWeekFontColor = Color.parseColor(calendarViewStyleJsonObject.get("weekFontColor").asString)
        val calendarEnabledDayFontColor =
                Color.parseColor(calendarViewStyleJsonObject.get("enabledDayFontColor").asString)
        val calendarDisabledDayFontColor =
                Color.parseColor(calendarViewStyleJsonObject.get("disabledDayFontColor").asString)
        val calendarSelectedColor = Color.parseColor(calendarViewStyleJsonObject.get("selectedColor").asString)
        val calendarHighlightColor = Color.parseColor(calendarViewStyleJsonObject.get("highlightColor").asString)
        val calendarSwitchThumbColor = Color.parseColor(calendarViewStyleJsonObject.get("switchThumbColor").asString)
        val calendarSwitchThumbBorderColor =
                Color.parseColor(calendarViewStyleJsonObject.get("switchThumbBorderColor").asString)
        val calendarSwitchBackgroundColor =
                Color.parseColor(calendarViewStyleJsonObject.get("switchBackgroundColor").asString)
        val calendarArrowTintColor = Color.parseColor(calendarViewStyleJsonObject.get("arrowTintColor").asString)
        val calendarViewStyle = CalendarViewStyle(calendarFontColor, calendarMonthFontColor, calendarWeekFontColor,
                                                  calendarEnabledDayFontColor, calendarDisabledDayFontColor,
                                                  calendarSelectedColor, calendarHighlightColor,
                                                  calendarSwitchThumbColor, calendarSwitchThumbBorderColor,
                                                  calendarSwitchBackgroundColor, calendarArrowTintColor)

        // The JSON key is the singular bookingDetailStyle, although the local names say Details.
        // Fifteen colours are read from this section.
        val bookingDetailsStyleJsonObject = jsonObject.get("bookingDetailStyle").asJsonObject
        val bookingDetailTitleFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("titleFontColor").asString)
        val bookingDetailTitleHighlightFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("titleHighlightFontColor").asString)
        val bookingDetailFieldFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("fieldFontColor").asString)
        val bookingDetailFieldBorderColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("fieldBorderColor").asString)
        val bookingDetailFieldBorderHighlightColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("fieldBorderHighlightColor").asString)
        val bookingDetailFieldBorderErrorColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("fieldBorderErrorColor").asString)
        val bookingDetailRadioFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("radioFontColor").asString)
        val bookingDetailSelectedRadioFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("selectedRadioFontColor").asString)
        // The JSON key is selectedRadioBackgroundColor, even though the local variable leaves off
        // Color.
        val bookingDetailSelectedRadioBackground =
                Color.parseColor(bookingDetailsStyleJsonObject.get("selectedRadioBackgroundColor").asString)
        val bookingDetailCheckedFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("checkedFontColor").asString)
        val bookingDetailUncheckedFontColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("uncheckedFontColor").asString)
        val bookingDetailButtonColor = Color.parseColor(bookingDetailsStyleJsonObject.get("buttonColor").asString)
        // The flagIconColor and flagBackgroundColor keys have the same names as in cardViewStyle.
        // They are read from this section, so the two pairs can hold different colours.
        val bookingDetailCountryFlagIconColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("flagIconColor").asString)
        val bookingDetailCountryFlagBackgroundColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("flagBackgroundColor").asString)
        val bookingDetailBackgroundColor =
                Color.parseColor(bookingDetailsStyleJsonObject.get("backgroundColor").asString)
        val bookingDetailsStyle =
                BookingDetailStyle(bookingDetailTitleFontColor, bookingDetailTitleHighlightFontColor,
                                   bookingDetailFieldFontColor, bookingDetailFieldBorderColor,
                                   bookingDetailFieldBorderHighlightColor, bookingDetailFieldBorderErrorColor,
                                   bookingDetailRadioFontColor, bookingDetailSelectedRadioFontColor,
                                   bookingDetailSelectedRadioBackground, bookingDetailCheckedFontColor,
                                   bookingDetailUncheckedFontColor, bookingDetailButtonColor,
                                   bookingDetailCountryFlagIconColor, bookingDetailCountryFlagBackgroundColor,
                                   bookingDetailBackgroundColor)

        // This section's key is searchBar, without the Style suffix that every other nested
        // section key has.
        val searchBarStyleJsonObject = jsonObject.get("searchBar").asJsonObject
        val searchIconTintColor = Color.parseColor(searchBarStyleJsonObject.get("iconTintColor").asString)
        val searchSeparateLineColor = Color.parseColor(searchBarStyleJsonObject.get("separateLineColor").asString)
        val searchFontColor = Color.parseColor(searchBarStyleJsonObject.get("fontColor").asString)
        val searchHintsFontColor = Color.parseColor(searchBarStyleJsonObject.get("hintsFontColor").asString)
        val searchBackgroundColor = Color.parseColor(searchBarStyleJsonObject.get("backgroundColor").asString)
        val searchBorderColor = Color.parseColor(searchBarStyleJsonObject.get("borderColor").asString)
        val searchBarStyle = SearchBarStyle(searchIconTintColor, searchSeparateLineColor, searchFontColor,
                                            searchHintsFontColor, searchBackgroundColor, searchBorderColor)

        // The three plain colours come first, then the eight style objects, in the order the
        // constructor takes them. Adding a field means reading its key above and inserting it at
        // the matching position here.
        return BookingsCustomization(mainFontColor, subFontColor, backgroundColor,
                                     enabledStyle, disabledStyle, buttonStyle,
                                     statusStyle, cardViewStyle, calendarViewStyle,
                                     bookingDetailsStyle, searchBarStyle)
    }
}
