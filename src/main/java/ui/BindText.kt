package ui

import android.widget.TextView

/** Shows [text], or hides the view (GONE) when it is null or empty. */
fun TextView.bindText(text: CharSequence?) = util.ViewUtils.bindText(this, text)
