// Stand-in for com.AlertDialogBuilder, a dialog builder from an outside library that no registry
// serves. It builds its dialogs through the Material alert dialog builder, an AlertDialog.Builder.
package com

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

open class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)
