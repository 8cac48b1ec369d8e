/*
 * Wraps an untyped native ad object and forwards each call to the public method of the same name
 * on that object, looked up at runtime by reflection. Getters fall back to a fixed value ("", 0,
 * false, null or NOT_LOADED) when the wrapped object is null, the method can't be found, the call
 * throws, or the result has another type. The image-loading calls build a dynamic proxy of the
 * library's image callback interface. That proxy forwards onImageLoad to a LoadImageListener. The
 * wrapped object is the only state, and this class enforces no call order.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Bitmap
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdState
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class FiveAdNative(private val nativeAd: Any?) {
    /**
     * Resolves the callback interface by name and creates a Proxy implementing it, backed by
     * LoadImageHandler. It then calls the named method with that proxy as its only argument. Any
     * failure, such as a missing class or method or an error from the call, is swallowed, so the
     * listener is then never called.
     */
    private fun callLoadImageMethod(methodName: String, listener: LoadImageListener) {
        try {
            val loadImageCallbackClass = Class.forName("com.five_corp.ad.FiveAdNative\$LoadImageCallback")
            val loadImageHandler = Proxy.newProxyInstance(loadImageCallbackClass.classLoader, arrayOf(loadImageCallbackClass), LoadImageHandler(listener))
            nativeAd?.javaClass?.getMethod(methodName, loadImageCallbackClass)?.invoke(nativeAd, loadImageHandler)
        } catch (e: Exception) {

        }
    }

    fun enableSound(enabled: Boolean) {
        try {
            // getMethod matches parameter types exactly, so the primitive boolean class is given.
            // The boxed value handed to invoke is unboxed by reflection.
            nativeAd?.javaClass?.getMethod("enableSound", *arrayOf(java.lang.Boolean.TYPE))?.invoke(nativeAd, *arrayOf(java.lang.Boolean.valueOf(enabled)))
        } catch (e: Exception) {

        }
    }

    fun getAdParameter(): String {
        return try {
            // The empty arrays make this a no-argument lookup and call. A null wrapped object
            // short-circuits the chain to null, and the elvis turns that, or any non-String
            // result, into "".
            nativeAd?.javaClass?.getMethod("getAdParameter", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getAdTitle(): String {
        return try {
            nativeAd?.javaClass?.getMethod("getAdTitle", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getAdvertiserName(): String {
        return try {
            nativeAd?.javaClass?.getMethod("getAdvertiserName", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getButtonText(): String {
        return try {
            nativeAd?.javaClass?.getMethod("getButtonText", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getContentViewLogicalHeight(): Int {
        return try {
            // invoke boxes a primitive int return into Integer, so the as? Int cast succeeds. A
            // null ad or a result of another type yields 0.
            nativeAd?.javaClass?.getMethod("getContentViewLogicalHeight", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? Int ?: 0
        } catch (e: Exception) {
            0
        }
    }

    fun getContentViewLogicalWidth(): Int {
        return try {
            nativeAd?.javaClass?.getMethod("getContentViewLogicalWidth", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? Int ?: 0
        } catch (e: Exception) {
            0
        }
    }

    fun getCreativeType(): CreativeType {
        return try {
            // A null wrapped object also yields NOT_LOADED, so callers cannot tell a missing ad
            // from an unloaded one.
            nativeAd?.javaClass?.getMethod("getCreativeType", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? CreativeType ?: CreativeType.NOT_LOADED
        } catch (e: Exception) {
            CreativeType.NOT_LOADED
        }
    }

    fun getDescriptionText(): String {
        return try {
            nativeAd?.javaClass?.getMethod("getDescriptionText", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getFiveAdTag(): String {
        return try {
            nativeAd?.javaClass?.getMethod("getFiveAdTag", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getListener(): FiveAdListener? {
        return try {
            // Returns null both when no listener is set and when the lookup fails.
            nativeAd?.javaClass?.getMethod("getListener", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? FiveAdListener
        } catch (e: Exception) {
            null
        }
    }

    fun getSlotId(): String {
        return try {
            nativeAd?.javaClass?.getMethod("getSlotId", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? String ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getState(): FiveAdState {
        return try {
            nativeAd?.javaClass?.getMethod("getState", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? FiveAdState ?: FiveAdState.NOT_LOADED
        } catch (e: Exception) {
            FiveAdState.NOT_LOADED
        }
    }

    fun getVideoView(): View? {
        return try {
            nativeAd?.javaClass?.getMethod("getVideoView", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? View
        } catch (e: Exception) {
            null
        }
    }

    fun isSoundEnabled(): Boolean {
        return try {
            // A missing ad or a failed call reads as sound disabled.
            nativeAd?.javaClass?.getMethod("isSoundEnabled", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0)) as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun loadIconImageAsync(listener: LoadImageListener) {
        callLoadImageMethod("loadIconImageAsync", listener)
    }

    fun loadInformationIconImageAsync(listener: LoadImageListener) {
        callLoadImageMethod("loadInformationIconImageAsync", listener)
    }

    fun registerViews(adView: View?, informationIconView: View?, clickableViews: List<View>) {
        try {
            // MutableList::class.java is java.util.List, so the lookup matches a method declared
            // with View, View and List parameters. The given list is passed through as is.
            nativeAd?.javaClass?.getMethod("registerViews", *arrayOf(View::class.java, View::class.java, MutableList::class.java))?.invoke(nativeAd, *arrayOf<Any?>(adView, informationIconView, clickableViews))
        } catch (e: Exception) {

        }
    }

    fun replay() {
        try {
            nativeAd?.javaClass?.getMethod("replay", *arrayOfNulls(0))?.invoke(nativeAd, *arrayOfNulls(0))
        } catch (e: Exception) {

        }
    }

    fun setFiveAdTag(value: String) {
        try {
            // Unlike the other wrappers, this one prints the stack trace on failure instead of
            // staying silent.
            nativeAd?.javaClass?.getMethod("setFiveAdTag", String::class.java)?.invoke(nativeAd, *arrayOf<Any>(value))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    interface LoadImageListener {
        fun onImageLoad(bitmap: Bitmap?)
    }

    /**
     * Receives every call made on the proxy. Only a method named onImageLoad is forwarded, and
     * every call returns null.
     */
    inner class LoadImageHandler(var listener: LoadImageListener?) : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method?, args: Array<Any?>?): Any? {
            try {
                if (method?.name == "onImageLoad") {
                    // A null args array, a null first argument or a non-Bitmap first argument all
                    // reach the listener as a null bitmap. Exceptions thrown by the listener are
                    // caught and dropped here.
                    listener?.onImageLoad(args?.get(0) as? Bitmap)
                }
            } catch (e: Exception) {

            }
            return null
        }
    }
}
