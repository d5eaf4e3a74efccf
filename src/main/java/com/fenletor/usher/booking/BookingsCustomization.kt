/*
 * Bundles Int color settings for booking views into one immutable object, split by area into
 * nested style holders. Every property is a constructor val with no default, so each value must be
 * supplied up front and none can change later. None of these classes is a data class, so equality
 * is by identity and there is no copy function.
 */
package com.fenletor.usher.booking

/**
 * The top-level colors sit beside the nested styles, and the card, detail and search bar styles
 * each carry their own background color, separate from this one.
 */
class BookingsCustomization(
  val mainFontColor: Int,
  val subFontColor: Int,
  val backgroundColor: Int,
  val enabled: EnabledStyle,
  val disabled: DisabledStyle,
  val button: ButtonStyle,
  val status: StatusStyle,
  val cardView: CardViewStyle,
  val calendar: CalendarViewStyle,
  val detailStyle: BookingDetailStyle,
  val searchBarStyle: SearchBarStyle
) {

    /**
     * EnabledStyle, DisabledStyle and ButtonStyle have identical fields but are distinct types, so
     * one cannot be passed where another is expected.
     */
    class EnabledStyle (
      val fontColor: Int,
      val backgroundColor: Int,
      val borderColor: Int
    )

    class DisabledStyle (
      val fontColor: Int,
      val backgroundColor: Int,
      val borderColor: Int
    )

    class ButtonStyle (
      val fontColor: Int,
      val backgroundColor: Int,
      val borderColor: Int
    )

    /**
     * Holds one color for each booking status: waiting, arrived, cancelled and no-show.
     */
    class StatusStyle (
      val waitingStatusColor: Int,
      val arrivedStatusColor: Int,
      val cancelledStatusColor: Int,
      val noShowStatusColor: Int
    )

    class CardViewStyle (
      val mainFontColor: Int,
      val subFontColor: Int,
      val backgroundColor: Int,
      val borderColor: Int,
      val flagIconColor: Int,
      val flagBackgroundColor: Int
    )

    class CalendarViewStyle (
      val fontColor: Int,
      val monthFontColor: Int,
      val weekFontColor: Int,
      val enabledDayFontColor: Int,
      val disabledDayFontColor: Int,
      val selectedColor: Int,
      val highlightColor: Int,
      val switchThumbColor: Int,
      val switchThumbBorderColor: Int,
      val switchBackgroundColor: Int,
      val arrowTintColor: Int
    )

    class BookingDetailStyle (
      val titleFontColor: Int,
      val titleHighlightFontColor: Int,
      val fieldFontColor: Int,
      val fieldBorderColor: Int,
      val fieldBorderHighlightColor: Int,
      val fieldBorderErrorColor: Int,
      val radioFontColor: Int,
      val selectedRadioFontColor: Int,
      val selectedRadioBackgroundColor: Int,
      val checkedFontColor: Int,
      val uncheckedFontColor: Int,
      val buttonColor: Int,
      val flagIconColor: Int,
      val flagBackgroundColor: Int,
      val backgroundColor: Int
    )

  /**
   * As a nested class, it is referenced from outside as BookingsCustomization.SearchBarStyle.
   */
  class SearchBarStyle (
      val iconColor: Int,
      val separateLineColor: Int,
      val fontColor: Int,
      val hintsFontColor: Int,
      val backgroundColor: Int,
      val borderColor: Int
    )

}
