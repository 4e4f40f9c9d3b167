// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

interface V2TIMValueCallback<T> {
    fun onSuccess(t: T?)

    fun onError(code: Int, desc: String?)
}
