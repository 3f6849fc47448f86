// The host's start of the app, for the README's run command: Robolectric stands in for Android.
// It opens the launcher activity as a phone would, does the host's part and no more (Bluetooth on,
// the AndroidKeyStore stand-in installed, the UnlockService that the activity asked for created
// from the intent it sent), prints what the main screen shows and writes target/main-screen.png.
package stubs

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanritec.unlock.MainActivity
import com.lanritec.unlock.R
import com.lanritec.unlock.TokenBeacon
import com.lanritec.unlock.UnlockService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStore.install()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(UnlockService::class.java, it).create().startCommand(0, 1) }
        shadowOf(Looper.getMainLooper()).idle()

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("menu:     " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title.toString() })
        println("badge:    ${text(R.id.badgeCompany)} / ${text(R.id.badgeId)}")
        println("state:    ${text(R.id.stateLabel)}")
        println("status:   ${text(R.id.status)}")
        println("beacon:   " + if (TokenBeacon.advertising) "advertising" else "not advertising")

        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/main-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen:   target/main-screen.png")
    }
}
