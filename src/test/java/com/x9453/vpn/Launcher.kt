/*
 * Finds the activity that the manifest marks as launcher, so the test follows manifest changes. It
 * asserts nothing; it fails only if a view is missing or the drawing or file write throws.
 */
package com.x9453.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.x9453.vpn.qcdn.digihsvpn.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

// Starts the launcher activity, prints the status and the button, saves target/screen.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the package has no launch intent or the intent has no
        // component.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup runs the activity through create, start and resume, so its views are laid out
        // before they are read.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(Activity::class.java), launch).setup().get()
        println(activity.findViewById<TextView>(R.id.textStatus).text)
        println(activity.findViewById<TextView>(R.id.fab).text)

        val view = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative, so a target directory must exist under the working directory. The
        // quality value 100 has no effect for PNG.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
