/*
 * View extensions that toggle visibility and fake a tap.
 */
package app.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

fun View.hide() {
    visibility = View.GONE
}

fun View.simulateTap() {
    val downTime = SystemClock.uptimeMillis()
    val eventTime = SystemClock.uptimeMillis() + 50
    val x = 200f
    val y = 200f

    // Down and up share one downTime and eventTime and hit local point 200,200, so the view sees
    // an instant tap there.
    val motionEventDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0)
    dispatchTouchEvent(motionEventDown)

    val motionEventUp = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0)
    dispatchTouchEvent(motionEventUp)
}

fun View.show() {
    visibility = View.VISIBLE
}
