package flipboard.createMagazine

import flipboard.model.Magazine

/**
 * The API server's answer to a create-magazine request; magazine is null when it failed.
 */
class CreateMagazineResponse {
    @JvmField
    var success: Boolean = false

    @JvmField
    var errormessage: String? = null

    @JvmField
    var magazine: Magazine? = null
}
