// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/** Nothing is logged by this stand-in; the level is only kept. */
class V2TIMSDKConfig {
    var logLevel: Int = V2TIM_LOG_INFO

    companion object {
        const val V2TIM_LOG_INFO = 4
    }
}
