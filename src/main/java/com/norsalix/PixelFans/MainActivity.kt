/*
 * Initializes the API client, Tencent IM and the WeChat SDK in onCreate before composing
 * MainContent. It also offers a one-shot read of a product id from the launching intent.
 */
package com.norsalix.PixelFans

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.im.TencentImManager
import com.norsalix.PixelFans.ui.theme.XsxfAppTheme
import com.norsalix.PixelFans.wechat.WeChatLoginManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 启用边到边显示，让内容可以延伸到系统UI区域
        enableEdgeToEdge()
        
        // 初始化API客户端
        ApiClient.init(this)
        
        // 尽早初始化腾讯云 IM 全局
        TencentImManager.initOnce(applicationContext)

        // 初始化微信登录SDK
        WeChatLoginManager.init(this)
        
        // Runs after the init calls, so composables see the clients already set up.
        setContent {
            XsxfAppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainContent()
                }
            }
        }
    }

    /** The product id handed in with [EXTRA_PRODUCT_ID], returned once; null when none is pending. */
    fun consumePendingProductId(): Int? {
        // getIntExtra returns 0 when the extra is absent, and takeIf maps 0 or negative values to
        // null. For example, productId=42 yields 42.
        val id = intent?.getIntExtra(EXTRA_PRODUCT_ID, 0)?.takeIf { it > 0 }
        // Removing the extra makes a second call return null.
        intent?.removeExtra(EXTRA_PRODUCT_ID)
        return id
    }

    companion object {
        const val EXTRA_PRODUCT_ID = "productId"
    }
}
