// Stand-in for the InMobi SDK, which no registry here serves:
// the user data pushed to the unified id service.
package com.inmobi.unifiedId

class InMobiUserDataModel private constructor(val emailId: InMobiUserDataTypes?) {
    class Builder {
        private var emailId: InMobiUserDataTypes? = null

        fun emailId(emailId: InMobiUserDataTypes?): Builder {
            this.emailId = emailId
            return this
        }

        fun build(): InMobiUserDataModel = InMobiUserDataModel(emailId)
    }
}
