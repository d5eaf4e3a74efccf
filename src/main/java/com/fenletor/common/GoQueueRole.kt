package com.fenletor.common

/**
 * The parts of a GoQueue set-up. The value is the one-letter code that the config's printFrom and
 * soundFrom hold (upper-cased) and that requests send as their source (lower-cased).
 */
enum class GoQueueRole(val value: String) {
    Usher("U"),
    Client("C");
}
