/*
 * Draws a fixed login screen picture in a 360 by 240 design space, scaled to fill the view. Frame
 * and panel boxes come first, then stroked lines and a wave, then filled dots and a bottom bar.
 * All of it shares one Paint whose style and colour change between steps.
 */
package com.pritefen.pos.offline.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class WindowsLoginIllustration(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The two axes scale separately, so the picture stretches to the view's aspect ratio. For
        // example, a 720 by 240 view gives scaleX 2 and scaleY 1.
        val scaleX = width / 360f
        val scaleY = height / 240f
        canvas.save()
        canvas.scale(scaleX, scaleY)

        drawBox(canvas, RectF(12f, 12f, 348f, 214f), Color.rgb(237, 239, 233), 18f)
        drawBox(canvas, RectF(23f, 35f, 337f, 199f), Color.WHITE)
        drawBox(canvas, RectF(38f, 49f, 174f, 110f), Color.rgb(240, 247, 242))
        drawBox(canvas, RectF(185f, 49f, 321f, 110f), Color.rgb(255, 247, 230))
        drawBox(canvas, RectF(38f, 122f, 321f, 184f), Color.rgb(249, 251, 247))

        // From here the Paint is switched to STROKE so the wave and the line marks are drawn as
        // outlines.
        paint.color = Color.rgb(241, 145, 23)
        paint.strokeWidth = 5f
        paint.style = Paint.Style.STROKE
        val wave = Path().apply {
            moveTo(51f, 169f)
            cubicTo(96f, 163f, 107f, 143f, 161f, 154f)
            cubicTo(214f, 163f, 252f, 145f, 310f, 134f)
        }
        canvas.drawPath(wave, paint)
        paint.color = Color.rgb(26, 132, 100)
        paint.strokeWidth = 7f
        canvas.drawLine(52f, 65f, 100f, 65f, paint)
        canvas.drawLine(52f, 82f, 143f, 82f, paint)
        paint.color = Color.rgb(243, 147, 32)
        canvas.drawLine(198f, 65f, 245f, 65f, paint)
        canvas.drawLine(198f, 82f, 303f, 82f, paint)

        // The style goes back to FILL for the dots. drawBox also sets FILL itself, so the bar
        // drawn later does not depend on this line.
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(149, 156, 149)
        canvas.drawCircle(31f, 24f, 3f, paint)
        canvas.drawCircle(42f, 24f, 3f, paint)
        // This bar sits at y 220 to 232, below the 214 bottom edge of the frame box but still
        // within the 240 design height.
        drawBox(canvas, RectF(131f, 220f, 230f, 232f), Color.rgb(184, 190, 181), 5f)
        canvas.restore()
    }

    /**
     * drawBox sets both the colour and the FILL style on every call, so a box never picks up the
     * stroke settings from earlier drawing.
     */
    private fun drawBox(canvas: Canvas, rect: RectF, color: Int, radius: Float = 12f) {
        paint.color = color
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}
