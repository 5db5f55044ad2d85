package com.privevik.araby

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.privevik.araby.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Shared steps of the job tests. */
object TestSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; fails after [seconds]. */
    fun idleUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            idle()
            Thread.sleep(20)
        }
    }

    /** Waits for the list's adapter, then lays the list out so that its rows can be tapped. */
    fun laidOut(list: RecyclerView): RecyclerView {
        idleUntil { list.adapter != null }
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 9000)
        return list
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** What Utility.isNetworkAvailable reads: connected by default under Robolectric. */
    fun setOffline() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
    }

    /**
     * Starts the stand-in server on 127.0.0.1 and points flickr.url and facebook.url at it. Retrofit
     * picks its callback thread from the VM name once, so it is loaded here as on Android (Dalvik),
     * delivering its callbacks on the main looper.
     */
    fun startServer(): HttpServer {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm!!)
        val server = StandInServer.start(0, File("stubs/data"))
        val url = "http://127.0.0.1:" + server.address.port + "/"
        System.setProperty("flickr.url", url)
        System.setProperty("facebook.url", url)
        return server
    }
}
