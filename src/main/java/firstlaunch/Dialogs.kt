package firstlaunch

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.feed.setUpperTitle as builderUpperTitle

/** Sets the title in upper case. */
fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder = builderUpperTitle(title)
