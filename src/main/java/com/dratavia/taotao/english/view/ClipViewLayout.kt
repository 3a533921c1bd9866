/*
 * Keeps one Matrix that maps the loaded bitmap into view coordinates, and a square frame rectangle
 * computed from the view size. Loading an image or a size change resets the matrix so the image
 * just covers the frame. Drags post translations and pinches post scales to that same matrix, and
 * applyMatrix corrects each change before the ImageView shows it. clip() redraws the bitmap
 * through the matrix onto a frame-sized bitmap, so it returns what the frame outlines on screen.
 */
package com.dratavia.taotao.english.view

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

/**
 * The crop screen's view (CropImageActivity): shows an image under a square clip frame, lets the
 * user drag and pinch it, and returns the part inside the frame as a bitmap. The image always
 * covers the frame.
 */
class ClipViewLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val density = context.resources.displayMetrics.density
    private val imageView = ImageView(context)
    private val frameView = FrameView(context)
    private val imageMatrix = Matrix()
    private val frame = RectF()
    private var bitmap: Bitmap? = null
    private var lastX = 0f
    private var lastY = 0f
    /**
     * This is the id of the finger driving the drag, or -1 when none is down. The id is kept
     * rather than the index because indices shift as fingers lift.
     */
    private var dragPointer = -1

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.MATRIX
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(frameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Loads the image at uri: a plain file path, a file:// or a content:// address. Large images
     * are decoded at a reduced size and camera photos are turned upright.
     */
    fun setImageSrc(uri: Uri) {
        val decoded = decode(uri) ?: return
        bitmap = decoded
        imageView.setImageBitmap(decoded)
        fitToFrame()
    }

    /** The part of the image inside the frame, or null before an image is loaded. */
    fun clip(): Bitmap? {
        val source = bitmap ?: return null
        if (frame.isEmpty) return null
        val result = Bitmap.createBitmap(frame.width().toInt(), frame.height().toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // White fills any area the image leaves uncovered. Translating by the frame's top-left
        // makes the frame's corner the origin of the result.
        canvas.drawColor(Color.WHITE)
        canvas.translate(-frame.left, -frame.top)
        canvas.drawBitmap(source, imageMatrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val margin = 30 * density
        // The frame is the largest centred square that leaves a 30 dp margin on the shorter side.
        // For example, on a 1080×1920 view at density 3 the margin is 90 px, the side is 900 px,
        // and the frame runs from (90, 510) to (990, 1410).
        val side = Math.min(w, h) - 2 * margin
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
        fitToFrame()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        // The scale detector sees every event first so it can track a pinch.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startDrag(event, 0)
            MotionEvent.ACTION_POINTER_UP -> {
                // The drag goes on with a finger that is still down.
                if (event.getPointerId(event.actionIndex) == dragPointer) {
                    // The other finger is at index 1 or 0, depending on which index lifted. Its
                    // current position becomes the new drag origin so the image does not jump.
                    startDrag(event, if (event.actionIndex == 0) 1 else 0)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(dragPointer)
                // Translation is skipped during a pinch, but lastX and lastY are still updated, so
                // the first move after the pinch starts from the finger's current position.
                if (index >= 0 && !scaleDetector.isInProgress) {
                    imageMatrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY)
                    applyMatrix()
                }
                if (index >= 0) {
                    lastX = event.getX(index)
                    lastY = event.getY(index)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragPointer = -1
        }
        return true
    }

    private fun startDrag(event: MotionEvent, index: Int) {
        dragPointer = event.getPointerId(index)
        lastX = event.getX(index)
        lastY = event.getY(index)
    }

    /** Scales the image to just cover the frame and centres it on the frame. */
    private fun fitToFrame() {
        val source = bitmap ?: return
        if (frame.isEmpty) return
        // The larger ratio makes the image cover the frame on both axes. For example, a 4000×3000
        // bitmap in a 900 px frame gets scale 0.3, giving 1200×900, and centring leaves 150 px
        // overhanging on each side.
        val scale = Math.max(frame.width() / source.width, frame.height() / source.height)
        imageMatrix.reset()
        imageMatrix.postScale(scale, scale)
        imageMatrix.postTranslate(
            frame.centerX() - source.width * scale / 2,
            frame.centerY() - source.height * scale / 2
        )
        applyMatrix()
    }

    /** Keeps the image covering the frame (no smaller, no gap at an edge) and shows it. */
    private fun applyMatrix() {
        val source = bitmap ?: return
        if (!frame.isEmpty) {
            val bounds = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
            imageMatrix.mapRect(bounds)
            // A minScale above 1 means the mapped image is narrower or shorter than the frame. It
            // is then grown about the frame's centre, and its bounds are mapped again before the
            // edge checks.
            val minScale = Math.max(frame.width() / bounds.width(), frame.height() / bounds.height())
            if (minScale > 1f) {
                imageMatrix.postScale(minScale, minScale, frame.centerX(), frame.centerY())
                bounds.set(0f, 0f, source.width.toFloat(), source.height.toFloat())
                imageMatrix.mapRect(bounds)
            }
            var dx = 0f
            var dy = 0f
            // Once the image is at least frame-sized, a gap can open on only one side per axis,
            // and the shift pulls that edge back onto the frame. For example, a left edge at 120
            // against a frame left of 90 gives dx = -30.
            if (bounds.left > frame.left) dx = frame.left - bounds.left
            if (bounds.right < frame.right) dx = frame.right - bounds.right
            if (bounds.top > frame.top) dy = frame.top - bounds.top
            if (bounds.bottom < frame.bottom) dy = frame.bottom - bounds.bottom
            imageMatrix.postTranslate(dx, dy)
        }
        imageView.imageMatrix = imageMatrix
        imageView.invalidate()
    }

    private fun decode(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        // The first pass reads only the dimensions. A stream that does not decode as an image
        // leaves them non-positive, so the method returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Halves the size until the longer side is at most 2048 px.
        var sample = 1
        // For example, a 6000×4000 photo steps to sample 2 (3000 px) and then 4 (1500 px), so it
        // decodes at 1500×1000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = open(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        // Each pass reopens the uri because a consumed stream cannot be rewound. Unreadable EXIF
        // counts as no rotation.
        val degrees = open(uri)?.use {
            try {
                ExifInterface(it).rotationDegrees
            } catch (e: Exception) {
                0
            }
        } ?: 0
        if (degrees == 0) return decoded
        val rotation = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, rotation, true)
    }

    private fun open(uri: Uri): InputStream? {
        return try {
            when (uri.scheme) {
                // Scheme-less and file uris are read straight from the filesystem, and any other
                // scheme goes through the ContentResolver. Any failure to open returns null.
                null, ContentResolver.SCHEME_FILE -> uri.path?.let { java.io.FileInputStream(it) }
                else -> context.contentResolver.openInputStream(uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Dims everything outside the frame and outlines the frame. */
    private inner class FrameView(context: Context) : View(context) {
        private val maskPaint = Paint().apply { color = Color.parseColor("#99000000") }
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2 * density
        }
        private val mask = Path()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (frame.isEmpty) return
            mask.reset()
            // Even-odd fill leaves the inner frame rectangle unpainted, so only the area outside
            // the frame is dimmed.
            mask.fillType = Path.FillType.EVEN_ODD
            mask.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            mask.addRect(frame, Path.Direction.CW)
            canvas.drawPath(mask, maskPaint)
            canvas.drawRect(frame, linePaint)
        }
    }
}
