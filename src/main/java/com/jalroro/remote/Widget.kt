/*
 * Draws the traffic-light pieces as ARGB bitmaps sized in dp times density: a 28 dp disc in three
 * looks, the outlined housing around three stacked discs, and the black base. colorKey names the
 * colour parameter carried by actions.
 */
package com.jalroro.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.glance.action.ActionParameters

// Chiave del colore nei parametri dell'azione.
internal val colorKey = ActionParameters.Key<String>("color")

// Il disco è una bitmap disegnata su canvas, scalata con la densità.
internal fun discBitmap(density: Float, color: Int, filled: Boolean, blinking: Boolean): Bitmap {
    // At density 2.75 the side is 77 px and the radius 38.5; coerceAtLeast keeps createBitmap from
    // getting a zero size.
    val side = (28 * density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val outer = side / 2f
    when {
        // Mentre lampeggia il disco è un bersaglio: due anelli
        // concentrici.
        filled && blinking -> {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = side * 0.11f
            // Strokes are centred on the path, so each radius loses half the stroke width to stay
            // inside the bitmap. At 77 px the rings get radius 38.5 − 4.2 ≈ 34.3 and 38.5 − 18.5 −
            // 2.7 ≈ 17.3.
            canvas.drawCircle(outer, outer, outer - paint.strokeWidth / 2, paint)
            paint.strokeWidth = side * 0.07f
            canvas.drawCircle(outer, outer, outer - side * 0.24f - paint.strokeWidth / 2, paint)
        }
        // Acceso fisso: il cerchio è pieno.
        filled -> {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(outer, outer, outer, paint)
        }
        // Spento: solo il contorno.
        else -> {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * density
            canvas.drawCircle(outer, outer, outer - paint.strokeWidth / 2, paint)
        }
    }
    return bitmap
}

// La vaschetta che racchiude la pila di tre luci, margini inclusi.
internal fun housingBitmap(density: Float): SizedBitmap {
    val padding = 4f * 2
    val width = 28f + padding
    // Width is 28 + 8 = 36 dp and height is 84 + 8 + 8 = 100 dp. The bitmap uses these values
    // times density, while SizedBitmap also receives the dp values.
    val height = 28f * 3 + padding + padding
    val bitmap = Bitmap.createBitmap((width * density).toInt(), (height * density).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    val inset = paint.strokeWidth / 2
    val outline = RectF(inset, inset, bitmap.width - inset, bitmap.height - inset)
    canvas.drawRoundRect(outline, 12f * density, 12f * density, paint)
    return SizedBitmap(bitmap, width, height)
}

// La parte su cui la torre trova appoggio.
internal fun baseBitmap(density: Float): Bitmap {
    val width = (36 * density).toInt()
    val height = (22 * density).toInt()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFF000000.toInt() }
    val plinth = 15f * density
    // A 15 dp square is centred at the top of the 36 × 22 dp bitmap. At density 2, left = (72 −
    // 30) / 2 = 21 px, and the bottom 7 dp stay empty.
    val left = (width - plinth) / 2
    val plate = RectF(left, 0f, left + plinth, plinth)
    canvas.drawRoundRect(plate, 1.5f * density, 1.5f * density, paint)
    return bitmap
}
