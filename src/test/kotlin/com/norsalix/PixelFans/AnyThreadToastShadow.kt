package com.norsalix.PixelFans

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * The compose test rule resumes the app's effect coroutines on whichever thread finished their network
 * call, where the device resumes them on the main thread. A toast made there binds to the main looper,
 * as it would on the device, instead of failing for lack of a looper on that thread.
 */
@Implements(Toast::class)
class AnyThreadToastShadow : ShadowToast() {
    @RealObject
    private lateinit var realToast: Toast

    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) {
        Shadow.invokeConstructor(
            Toast::class.java, realToast,
            from(Context::class.java, context),
            from(Looper::class.java, looper ?: Looper.myLooper() ?: Looper.getMainLooper())
        )
    }
}
