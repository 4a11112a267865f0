package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Draws an animated GIF decoded as a [Movie], scaled to the drawable's bounds. The animation runs
 * between [start] and [stop] and loops.
 */
@Suppress("DEPRECATION")
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    private var startTime = 0L
    private var pausedAt = 0

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        val time = if (running && duration > 0) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else pausedAt
        movie.setTime(time)
        val bounds = bounds
        val width = movie.width()
        val height = movie.height()
        if (width <= 0 || height <= 0) return
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / width.toFloat(), bounds.height() / height.toFloat())
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restore()
        if (running) invalidateSelf()
    }

    override fun start() {
        if (running) return
        running = true
        startTime = SystemClock.uptimeMillis() - pausedAt
        invalidateSelf()
    }

    override fun stop() {
        if (!running) return
        val duration = movie.duration()
        pausedAt = if (duration > 0) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else 0
        running = false
    }

    override fun isRunning(): Boolean = running

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
