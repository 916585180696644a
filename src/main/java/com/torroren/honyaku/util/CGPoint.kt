package com.torroren.honyaku.util

/**
 * A point on the screen, in pixels.
 */
data class CGPoint(val x: Float, val y: Float)
