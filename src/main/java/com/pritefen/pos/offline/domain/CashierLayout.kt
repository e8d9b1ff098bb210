package com.pritefen.pos.offline.domain

// 結帳版面以目前視窗與系統字級決策；大字不投降，改成更少欄、側欄或底部欄。
// Decide the cashier layout from the current viewport and system font scale; large text does
// not give up, it trades columns for a sidebar or bottom dock.
data class CashierLayout(
    val wide: Boolean,
    val columns: Int,
    val orderWidthDp: Int,
    val compact: Boolean,
) {
    companion object {
        /**
         * Assumes height 800 and normal font scale.
         */
        fun forWidth(widthDp: Int): CashierLayout = forViewport(
            widthDp = widthDp,
            heightDp = 800,
            fontScale = 1f
        )

        fun forViewport(widthDp: Int, heightDp: Int, fontScale: Float): CashierLayout {
            require(widthDp > 0 && heightDp > 0 && fontScale.isFinite() && fontScale > 0f)
            // Scales below 1 count as 1, so small text never shrinks panels.
            val scale = fontScale.coerceAtLeast(1f)
            val shortestDp = minOf(widthDp, heightDp)
            // A sidebar needs width 840, a short side of 600 and scale up to 1.35.
            val wide = widthDp >= 840 && shortestDp >= 600 && scale <= 1.35f
            val orderWidth = (320 * scale).toInt()
            // At width 1280 and scale 1, the order panel is 320 and 912 remains. With 155-wide
            // cards that gives 5 columns.
            val available = if (wide) widthDp - orderWidth - 48 else widthDp - 32
            val cardWidth = maxOf(155, (145 * scale).toInt())
            return CashierLayout(
                wide = wide,
                columns = (available / cardWidth).coerceIn(1, 5),
                orderWidthDp = if (wide) orderWidth else widthDp - 32,
                compact = heightDp < 480 || scale >= 1.3f
            )
        }
    }
}
