package org.privelor.app.matside

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.privelor.stubs.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The README's start: Robolectric hosts the manifest's Application and launcher activity, the main
 * looper runs in real time for -Dmatside.seconds (default 3), then the visible screen text and the
 * venue server's loopback URL are printed and a screenshot is written to target/matside-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MatsideHost {
    @Test
    fun start() {
        hostOnLoopback()
        val context = RuntimeEnvironment.getApplication() as AndroidMatsideApplication
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        idleRealTime((System.getProperty("matside.seconds", "3").toDouble() * 1000).toLong())

        println("---- screen ----")
        println(visibleText(activity.window.decorView))
        println("---- venue server: http://127.0.0.1:${context.localVenueServer.boundPort}/ ----")
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/matside-screen.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $file ----")
    }
}

/**
 * The host's stand-ins and settings, before the Application starts: the AndroidKeyStore stand-in, the
 * venue server on loopback (a free port unless -Dmatside.venue.port names one, no HTTPS port) and no
 * public Nostr relays.
 */
fun hostOnLoopback() {
    AndroidKeyStoreProvider.install()
    System.setProperty("matside.venue.host", "127.0.0.1")
    if (System.getProperty("matside.venue.port") == null) System.setProperty("matside.venue.port", "0")
    if (System.getProperty("matside.venue.httpsPort") == null) System.setProperty("matside.venue.httpsPort", "-1")
    if (System.getProperty("matside.nostr.relays") == null) System.setProperty("matside.nostr.relays", "")
}

/** Runs the paused main looper alongside the wall clock, so worker threads' posts are handled as they land. */
fun idleRealTime(millis: Long) {
    val end = System.nanoTime() + millis * 1_000_000
    while (System.nanoTime() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Text of every shown TextView (buttons included) under [view], one per line. */
fun visibleText(view: View): String = buildString {
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) appendLine(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(view)
}.trimEnd()
