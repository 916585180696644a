package com.torroren.honyaku.ui.video

/**
 * Pads with leading zeros up to `digits` characters, e.g. leftpad(7) gives "07"; longer numbers
 * come back unchanged.
 */
fun leftpad(num: Int, digits: Int = 2): String {
        return if(digits > "$num".length) {
            num.toString().padStart(digits, '0')
        }else {
            "$num"
        }
    }
