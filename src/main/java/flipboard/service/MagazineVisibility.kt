/*
 * Two visibility values whose key serves as both the Gson serialized name and the toString result.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public") publicMagazine("public"),
    @SerializedName("private") privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
