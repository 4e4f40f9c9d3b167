// Stand-in for the carrier one-key login SDK (a sign-in service) for this project's runs and tests; there
// is no SIM or carrier network here. It answers from the phone number a run or test gives it and hands out
// single-use login tokens that the stub backend maps back to that number.
package com.mobile.auth.gatewayauth

import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PhoneNumberAuthHelper private constructor() {

    @Volatile
    private var prefetched: Pair<String, String>? = null

    /** One-key login works only with a SIM, i.e. when a phone number is given. */
    fun checkEnvAvailable(): Boolean = simPhoneNumber != null

    /** Fetches a token ahead of the login tap. */
    fun accelerateLoginPage() {
        prefetched = issueToken()?.let { it to simPhoneNumber!! }
    }

    /** A login token for the SIM's number, or null without a SIM. */
    fun getLoginToken(): String? {
        val ready = prefetched
        prefetched = null
        return ready?.takeIf { it.second == simPhoneNumber && tokens.containsKey(it.first) }?.first ?: issueToken()
    }

    companion object {
        /** The SIM's number: the setting `pixelfans.simPhone`, or set by a test; null means no SIM. */
        @Volatile
        @JvmStatic
        var simPhoneNumber: String? = System.getProperty("pixelfans.simPhone")

        private val tokens = ConcurrentHashMap<String, String>()
        private val instance = PhoneNumberAuthHelper()

        @JvmStatic
        fun getInstance(context: Context): PhoneNumberAuthHelper = instance

        /** The carrier's answer to the backend: the number a token was issued for; each token works once. */
        @JvmStatic
        fun phoneForToken(token: String): String? = tokens.remove(token)

        private fun issueToken(): String? =
            simPhoneNumber?.let { phone -> "carrier-" + UUID.randomUUID().toString().also { tokens["carrier-$it"] = phone } }
    }
}
