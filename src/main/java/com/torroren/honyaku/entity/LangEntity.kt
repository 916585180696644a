/*
 * Holds two mutable strings, full and light, each defaulting to empty.
 */
package com.torroren.honyaku.entity

data class LangEntity(
    var full: String = "",
    var light: String = ""
)
