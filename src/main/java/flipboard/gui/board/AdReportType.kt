package flipboard.gui.board

/** Why a user reports an ad; the name is sent to the server as the report type. */
@Suppress("EnumEntryName")
enum class AdReportType {
    deceptive,
    broken,
    irrelevant,
    inappropriate,
    fake_story
}
