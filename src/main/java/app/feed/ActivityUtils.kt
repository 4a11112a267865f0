/*
 * Extension helpers that tie an event stream's lifetime to a view or an activity through
 * LifecycleBinder, and that find the FlipboardActivity hosting a view.
 */
package app.feed

import android.view.View
import flipboard.activities.FlipboardActivity
import observers.LifecycleBinder
import streams.EventStream
import utils.IntentUtil

fun <T : Any> EventStream<T>.bindToView(bindable: View): EventStream<T> = compose(LifecycleBinder.forView(bindable))

fun <T : Any> EventStream<T>.bindToActivity(bindable: FlipboardActivity): EventStream<T> = compose(LifecycleBinder.forActivity(bindable))

fun View.getFlipboardActivity(): FlipboardActivity = IntentUtil.findActivity(context) as FlipboardActivity
