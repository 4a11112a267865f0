package flipboard.service

import q9.c_2

enum class MagazineVisibility(val key: String) {
    @c_2("public") publicMagazine("public"),
    @c_2("private") privateMagazine("private");

    /**
     * Returns key, so interpolating a value yields "public" or "private".
     */
    override fun toString(): String {
        return key
    }
}
