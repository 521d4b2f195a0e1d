/*
 * What the tests share: a Promise that records how React Native would be answered, the stand-in
 * YouTube server started once on a free loopback port, and a wait that idles the main looper.
 */
package com.rallabex

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.YouTubeServer

/** Promise che registra la risposta, come la riceverebbe JavaScript. */
class RecordingPromise : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        done.countDown()
    }

    override fun reject(code: String, message: String) = reject(code, message, null)

    override fun reject(code: String, message: String, throwable: Throwable?) {
        this.code = code
        done.countDown()
    }

    /** Waits for the answer, idling the main looper for work posted there. */
    fun await(): RecordingPromise {
        waitUntil { done.count == 0L }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun map(): Map<String, Any?> = (await().value as WritableMap).toHashMap()

    fun maps(): List<Map<String, Any?>> = list(await().value)
}

@Suppress("UNCHECKED_CAST")
fun list(array: Any?): List<Map<String, Any?>> =
    (array as WritableArray).toArrayList().map { (it as WritableMap).toHashMap() }

/** Idles the main looper until [condition] holds, for at most 20 s. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out", condition())
}

/** The stand-in YouTube server, started once and handed over through its system property. */
object Server {
    private val base: String by lazy {
        YouTubeServer.start()
        System.getProperty(YouTubeServer.PROPERTY)
    }

    /** The server's address, set again in case a test cleared it. */
    fun url(): String {
        System.setProperty(YouTubeServer.PROPERTY, base)
        return base
    }
}
