package compat

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat

object ResourcesHelper {
    /** The drawable [id] for [theme] (null for none), on every API level. */
    @JvmStatic
    fun getDrawable(resources: Resources, id: Int, theme: Resources.Theme?): Drawable? = ResourcesCompat.getDrawable(resources, id, theme)
}
