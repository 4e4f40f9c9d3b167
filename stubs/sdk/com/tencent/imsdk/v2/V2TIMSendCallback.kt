// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/** Text messages have no upload, so [onProgress] is never called by this stand-in. */
interface V2TIMSendCallback<T> : V2TIMValueCallback<T> {
    fun onProgress(percentage: Int)
}
