package contributors

import flipboard.model.Commentary
import flipboard.model.Image

/** A contributor of a magazine, by name and avatar. */
data class Contributor(val name: String?, val image: Image?) {
    companion object {
        /** The contributor that wrote [commentary]. */
        @JvmStatic
        fun from(commentary: Commentary): Contributor = Contributor(commentary.authorDisplayName, commentary.authorImage)
    }
}
