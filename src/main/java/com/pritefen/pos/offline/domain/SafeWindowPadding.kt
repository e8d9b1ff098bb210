/*
 * Adds to each edge of the original padding only the largest of the system bar, cutout and IME
 * insets on that edge, so overlapping insets are not counted twice.
 */
package com.pritefen.pos.offline.domain

object SafeWindowPadding {
    fun combine(
        original: PixelEdges,
        systemBars: PixelEdges,
        cutout: PixelEdges,
        ime: PixelEdges,
    ) = PixelEdges(
        add(original.left, maxOf(systemBars.left, cutout.left, ime.left)),
        add(original.top, maxOf(systemBars.top, cutout.top, ime.top)),
        add(original.right, maxOf(systemBars.right, cutout.right, ime.right)),
        add(original.bottom, maxOf(systemBars.bottom, cutout.bottom, ime.bottom))
    )

    private fun add(original: Int, inset: Int): Int {
        // Summing in Long makes overflow fail the require instead of wrapping.
        val result = original.toLong() + inset
        require(result <= Int.MAX_VALUE)
        return result.toInt()
    }
}
