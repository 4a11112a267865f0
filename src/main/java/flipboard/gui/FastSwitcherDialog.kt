package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The bottom sheet the fast section switcher shows its pages in. */
class FastSwitcherDialog(context: Context) : BottomSheetDialog(context)
