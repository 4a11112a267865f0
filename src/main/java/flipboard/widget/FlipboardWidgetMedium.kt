package flipboard.widget

/** The medium widget: the section title and three items. */
class FlipboardWidgetMedium : FlipboardWidgetProvider(3)
