// Stand-in for the InMobi SDK, which no registry here serves:
// one piece of user data as its hashes.
package com.inmobi.unifiedId

class InMobiUserDataTypes private constructor(val md5: String?, val sha1: String?, val sha256: String?) {
    class Builder {
        private var md5: String? = null
        private var sha1: String? = null
        private var sha256: String? = null

        fun md5(md5: String?): Builder {
            this.md5 = md5
            return this
        }

        fun sha1(sha1: String?): Builder {
            this.sha1 = sha1
            return this
        }

        fun sha256(sha256: String?): Builder {
            this.sha256 = sha256
            return this
        }

        fun build(): InMobiUserDataTypes = InMobiUserDataTypes(md5, sha1, sha256)
    }
}
