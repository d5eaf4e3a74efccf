/*
 * Pairs a date string with the list of bookings that belong to that date.
 */
package com.fenletor.usher.booking

data class BookingContainer(val date: String, val bookings: List<Booking>)
