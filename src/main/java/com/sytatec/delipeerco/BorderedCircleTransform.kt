package com.sytatec.delipeerco

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation: crops the bitmap to a centred circle and draws a ring of borderWidth
 * pixels in borderColor around it, so the result is the circle's diameter plus twice the border.
 */
class BorderedCircleTransform(private val borderWidth: Int, private val borderColor: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // The circle's diameter is the shorter side. A 300x200 source gives 200, and with
        // borderWidth 4 the result is 208x208.
        val size = Math.min(source.width, source.height)
        // The centre is shifted by the border on both axes. With size 200 and border 4 it is 104.
        val centro = size / 2f + borderWidth
        val result = Bitmap.createBitmap(size + 2 * borderWidth, size + 2 * borderWidth, Bitmap.Config.ARGB_8888)
        val bitmapShader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Moves the centre square of the source onto the circle drawn inside the border.
        bitmapShader.setLocalMatrix(Matrix().apply {
            // Centres the crop on the shorter axis. For 300x200 with border 4 the shift is dx = 4
            // - 50 = -46 and dy = 4 - 0 = 4.
            setTranslate(borderWidth - (source.width - size) / 2f, borderWidth - (source.height - size) / 2f)
        })
        val canvas = Canvas(result)
        canvas.drawCircle(centro, centro, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = bitmapShader })
        val borde = Paint(Paint.ANTI_ALIAS_FLAG)
        borde.style = Paint.Style.STROKE
        borde.color = borderColor
        borde.strokeWidth = borderWidth.toFloat()
        // The stroke is centred on its radius, so it spans from size/2 to size/2 + borderWidth and
        // reaches the edge of the bitmap. It is skipped at 0 because a Paint with stroke width 0
        // draws a hairline.
        if (borderWidth > 0) canvas.drawCircle(centro, centro, (size + borderWidth) / 2f, borde)
        // Picasso requires the input to be recycled when a new bitmap is returned.
        source.recycle()
        return result
    }

    /**
     * The key holds both parameters, so Picasso caches each border width and colour apart.
     */
    override fun key(): String = "BorderedCircleTransform(borderWidth=$borderWidth, borderColor=$borderColor)"
}
