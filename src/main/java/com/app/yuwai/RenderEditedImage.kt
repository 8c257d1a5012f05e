package com.app.yuwai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.File

/**
 * Draws the editor's text onto a copy of [source] — colour r/g/b (0..255), size fontFrac of the
 * width, centred at fx/fy of the size, turned rot degrees about its centre — and saves it as a PNG
 * in filesDir, removing earlier ones. Null when anything fails.
 */
fun renderEditedImage(context: Context, source: Bitmap, st: InstaEditState): File? =
    try {
        // A mutable ARGB_8888 copy is what the Canvas draws on, so the caller's bitmap is never
        // changed.
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(st.r.toInt().coerceIn(0, 255), st.g.toInt().coerceIn(0, 255), st.b.toInt().coerceIn(0, 255))
            textSize = st.fontFrac * out.width
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        val cx = st.fx * out.width
        val cy = st.fy * out.height
        val lines = st.text.split('\n')
        // Example: three lines with fontSpacing 40 put the first baseline 40 above cy, less half
        // of ascent+descent. The lines then sit at 40 px steps.
        val lineHeight = paint.fontSpacing
        // Baseline of the first line, so the block of lines is centred vertically on cy.
        val top = cy - lineHeight * (lines.size - 1) / 2f - (paint.ascent() + paint.descent()) / 2f
        Canvas(out).apply {
            // Rotating before any text is drawn turns the whole block as one about (cx, cy).
            rotate(st.rot, cx, cy)
            lines.forEachIndexed { i, line -> drawText(line, cx, top + i * lineHeight, paint) }
        }
        val file = File(context.filesDir, "insta_edit_${System.currentTimeMillis()}.png")
        // check turns a false return from compress into an exception, so the catch returns null.
        file.outputStream().use { check(out.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // Older files are removed only after the new one is written. A failed write therefore
        // leaves the previous image in place.
        context.filesDir.listFiles { f -> f.name.startsWith("insta_edit_") && f != file }?.forEach { it.delete() }
        file
    } catch (e: Throwable) { // also OutOfMemoryError on a huge bitmap
        null
    }
