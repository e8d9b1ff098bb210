package com.pritefen.pos.offline.domain

/** Padding or insets of the four window edges, in pixels. */
data class PixelEdges(val left: Int, val top: Int, val right: Int, val bottom: Int)
