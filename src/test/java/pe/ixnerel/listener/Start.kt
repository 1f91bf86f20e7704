/*
 * The start: MainActivity under Robolectric, driven from stdin (README); its helpers serve the tests.
 */
package pe.ixnerel.listener

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Run by JUnitCore, whose exit ends WorkManager's threads too
@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        // The theme button recreates the screen; the controller holds the newest one
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        while (true) {
            settle(1500)
            show(screen.get().findViewById(android.R.id.content))
            println("aviso: ${ShadowToast.getTextOfLatestToast()}")
            val words = (readLine() ?: break).split(" ", limit = 3)
            if (words[0] == "quit") break
            if (words[0] == "type") screen.get().type(words[1], words.getOrElse(2) { "" })
            if (words[0] == "tap") screen.get().tap(words[1])
        }
    }

    private fun show(v: View) {
        if (v is TextView && v.isShown) println("${v.resources.getResourceEntryName(v.id)}: ${v.text} ${(v as? CompoundButton)?.isChecked ?: ""}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}

fun Activity.view(id: String): View = findViewById(resources.getIdentifier(id, "id", packageName))

fun Activity.text(id: String) = (view(id) as TextView).text.toString()

fun <A : Activity> A.type(id: String, text: String) = apply { (view(id) as TextView).text = text }

// Clicks, then waits for the given toast
fun <A : Activity> A.tap(id: String, toast: String = "") = apply {
    view(id).performClick()
    check(settle { "${ShadowToast.getTextOfLatestToast()}".startsWith(toast) }) { "sin aviso «$toast»" }
}

// Runs the main thread's queue until done() holds or time is up
fun settle(ms: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
