package com.quanenor.phoneremote

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.quanenor.phoneremote.stubs.FakeAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: `mvn -q test -Dtest=StartApp` runs the app in Robolectric, the host that stands in
 *  for the phone. It launches the manifest's launcher activity, runs the service that the app asks
 *  Android to start, prints what the screen shows and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
class StartApp {
    @Test
    fun start() {
        // The keystore provider must be installed before any app code asks for device keys.
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication() as RemoteApp
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // When nothing was started, nextStartedService is null and no service runs.
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(Class.forName(it.component!!.className) as Class<RemoteService>, it).create().startCommand(0, 1)
        }
        // Runs work posted to the main thread, such as status updates, so the screen reflects it.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // Walks the tree depth first and prints each visible TextView (buttons and switches
        // included), showing the hint when the text is empty and [på]/[av] for checked state.
        fun show(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) {
                val state = if (v is CompoundButton) (if (v.isChecked) " [på]" else " [av]") else ""
                println("${v.javaClass.simpleName}: ${v.text.ifEmpty { v.hint ?: "" }}$state")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(root)
        // The decor view size comes from the configured qualifiers, about 411 by 1200 dp.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        // PNG is lossless, so the quality argument of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Skärmbild: ${file.absolutePath}")
    }
}
