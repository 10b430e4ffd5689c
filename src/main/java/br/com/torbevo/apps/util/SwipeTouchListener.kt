/*
 * Turns raw touches into vertical swipe callbacks. onTouch feeds each event to a GestureDetector
 * and then passes it on to onTouchProxy. The detector's fling callback decides whether the gesture
 * was a swipe up or a swipe down. Subclasses override only the open hooks they need.
 */
package br.com.torbevo.apps.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Hands every touch to onTouchProxy and reports vertical swipes as onSwipeTop / onSwipeBottom.
 */
open class SwipeTouchListener(context: Context?) : View.OnTouchListener {
    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // onDown must return true, or the detector drops the rest of the gesture and never reports
        // a fling.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffY = e2.y - (e1 ?: return false).y
            // A fling counts only if it moves more vertically than horizontally, covers more than
            // 100 px, and moves faster than 100 px/s. For example, a 150 px drop at 400 px/s
            // passes. A null start event rejects the fling.
            if (abs(diffY) <= abs(e2.x - e1.x) || abs(diffY) <= SWIPE_THRESHOLD || abs(velocityY) <= SWIPE_VELOCITY_THRESHOLD) return false
            // Screen y grows downward, so a positive diffY is a swipe toward the bottom.
            if (diffY > 0) onSwipeBottom() else onSwipeTop()
            return true
        }
    })

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val handled = gestureDetector.onTouchEvent(motionEvent)
        onTouchProxy(motionEvent)
        return handled
    }

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}

    open fun onTouchProxy(motionEvent: MotionEvent) {}
}
