// Stand-in for vivo push's configuration (the push service can't be had here).
package com.vivo.push

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {

    class Builder {
        private var agree = false

        fun agreePrivacyStatement(agree: Boolean): Builder = apply { this.agree = agree }

        fun build(): PushConfig = PushConfig(agree)
    }
}
