// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

interface V2TIMCallback {
    fun onSuccess()

    fun onError(code: Int, desc: String?)
}
