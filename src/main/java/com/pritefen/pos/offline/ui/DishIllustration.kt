/*
 * Draws a placeholder dish picture inside the drawable's bounds, using shapes positioned as
 * fractions of the width and height. The drink flag chooses between a glass with a straw and a
 * plate of food, and seed only affects the drink colour. One shared Paint is recoloured before
 * each shape, so the order of the colour, alpha and stroke settings matters.
 */
package com.pritefen.pos.offline.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

class DishIllustration(private val seed: Int, private val drink: Boolean = false) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Translating to bounds.left and bounds.top lets every shape use local coordinates from 0
        // to width and height. The restore at the end undoes this for the caller's canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        paint.color = Color.rgb(242, 246, 241)
        canvas.drawRect(0f, 0f, width, height, paint)
        if (drink) {
            paint.color = Color.rgb(206, 226, 220)
            canvas.drawRoundRect(width * .30f, height * .18f, width * .70f, height * .90f, 10f, 10f, paint)
            // The parity of seed picks the liquid colour: even gives the amber tone and odd gives
            // the brown tone. A negative odd seed gives -1, which is not 0, so it also gets brown.
            paint.color = if (seed % 2 == 0) Color.rgb(212, 165, 68) else Color.rgb(112, 70, 51)
            canvas.drawRoundRect(width * .33f, height * .38f, width * .67f, height * .86f, 8f, 8f, paint)
            paint.color = Color.WHITE
            // The three highlight bars are translucent and 0.07 of the width apart. Alpha goes
            // back to 255 afterwards because the Paint is shared with the later shapes.
            paint.alpha = 150
            repeat(3) {
                canvas.drawRoundRect(width * (.36f + it * .07f), height * .45f, width * (.43f + it * .07f), height * .57f, 4f, 4f, paint)
            }
            paint.alpha = 255
            paint.color = Color.rgb(40, 109, 88)
            // The straw runs diagonally from the top right down into the glass.
            paint.strokeWidth = 5f
            canvas.drawLine(width * .59f, height * .10f, width * .53f, height * .65f, paint)
        } else {
            paint.color = Color.rgb(212, 221, 211)
            // The grey oval sits slightly lower than the white plate drawn over it, so it shows as
            // a shadow along the bottom edge.
            canvas.drawOval(width * .12f, height * .17f, width * .88f, height * .89f, paint)
            paint.color = Color.WHITE
            canvas.drawOval(width * .13f, height * .12f, width * .87f, height * .84f, paint)
            paint.color = Color.rgb(244, 221, 158)
            canvas.drawOval(width * .26f, height * .28f, width * .75f, height * .69f, paint)
            paint.color = Color.rgb(176, 99, 52)
            repeat(4) { canvas.drawRoundRect(width * (.32f + it * .07f), height * .37f, width * (.45f + it * .07f), height * .56f, 9f, 9f, paint) }
            paint.color = Color.rgb(68, 139, 79)
            // Five herb dots are 0.12 of the width apart. Odd indices drop by 0.06 of the height,
            // so index 0 sits at 0.55 and index 1 at 0.61.
            repeat(5) { canvas.drawCircle(width * (.25f + it * .12f), height * (.55f + if (it % 2 == 0) 0f else .06f), .055f * height, paint) }
        }
        canvas.restore()
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
