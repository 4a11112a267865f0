// Stand-in for MaterialEditText (com.rengwuxian.materialedittext), which is not usable from the
// registries here (its only build needs the pre-AndroidX support library): a text check and the
// error it shows when the text fails.
package com.rengwuxian.materialedittext.validation

abstract class METValidator(var errorMessage: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}
