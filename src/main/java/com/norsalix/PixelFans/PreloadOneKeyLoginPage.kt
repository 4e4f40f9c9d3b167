/*
 * Preloads the one-key login page, only when the context is a MainActivity.
 */
package com.norsalix.PixelFans

import android.content.Context
import com.norsalix.PixelFans.aliyun.AliyunOneKeyManager

internal fun preloadOneKeyLoginPage(context: Context) {
    (context as? MainActivity)?.let { AliyunOneKeyManager.preloadLoginPage(it) }
}
