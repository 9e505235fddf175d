package de.dravinix.powerranger

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Saves [url] (none when null) and starts MainActivity as the manifest's launcher does. */
fun launchMain(url: String?): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    url?.let { BackendUrlSettings.save(app, it) }
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component?.className)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

fun MainActivity.webView(): ShadowWebView = shadowOf(findViewById<WebView>(R.id.webView))

/** Starts the screen that MainActivity asked for last, checking that it is [screen]. */
fun <T : Activity> MainActivity.openStarted(screen: Class<T>): T {
    val started = shadowOf(this).nextStartedActivityForResult
    assertEquals(screen.name, started.intent.component?.className)
    return Robolectric.buildActivity(screen, started.intent).setup().get()
}

/** Hands the result that [screen] set back to MainActivity, as the framework does once it finishes. */
fun MainActivity.receiveResultOf(screen: Activity) {
    shadowOf(this).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
}
