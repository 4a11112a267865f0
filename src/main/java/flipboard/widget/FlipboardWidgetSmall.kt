package flipboard.widget

/** The small widget: the section title and one item. */
class FlipboardWidgetSmall : FlipboardWidgetProvider(1)
