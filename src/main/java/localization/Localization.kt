package localization

import java.util.Locale

/** The name of the device's current locale, such as en_US. */
fun currentLocaleName(): String = Locale.getDefault().toString()
