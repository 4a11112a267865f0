package flipboard.model

/**
 * An image or a text laid over one page of a multi-page item, with how to place and style it.
 */
class OverlayCustomizations(
        val targetMultipageIndex: Int = 0,
        val image: Image? = null,
        val text: String? = null,
        val fontType: String? = null,
        val fontWeight: String? = null,
        val fontSize: Float = 0f,
        val lineHeightMultiple: Float = 1f,
        val clickOutURL: String? = null,
        val verticalAlignment: String? = null,
        val horizontalAlignment: String? = null,
        val topInset: Float = 0f,
        val bottomInset: Float = 0f,
        val leftInset: Float = 0f,
        val rightInset: Float = 0f,
        val imageMaxWidth: Float = 0f,
        val imageMaxHeight: Float = 0f,
)
