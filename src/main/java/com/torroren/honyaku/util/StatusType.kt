/*
 * Processing states keyed by their raw strings; invoke returns the state with an exact,
 * case-sensitive match, or null if none matches.
 */
package com.torroren.honyaku.util

enum class StatusType(val rawValue: String) {
    translating("translating"),
    analyzing("analyzing"),
    error("error"),
    success("success"),
    failure("failure");
    companion object {
        operator fun invoke(rawValue: String) =
                StatusType.values().firstOrNull { it.rawValue == rawValue }
    }
}
