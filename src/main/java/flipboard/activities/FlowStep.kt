package flipboard.activities

/**
 * The steps of the account login screen. index is the step's child in the screen's view flipper;
 * usageName is the step's name in usage events.
 */
enum class FlowStep(val index: Int) {
    BUTTONS(0),
    EMAIL_INPUT(1),
    DETAILS_INPUT(2);

    val usageName: String
        get() = name.lowercase()
}
