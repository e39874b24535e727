/*
 * Test helpers that stand up the app process, launch MainActivity under Robolectric and reach into
 * its WebView. startHost must run first in each test so Firebase and WorkManager exist before the
 * app touches them. launch builds the activity and reports a page start. The other helpers read
 * the WebView's shadow, call its bridge, or spin the main looper until background work lands.
 */
package lab.liquidchat.online

import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** What Android does at process start: the manifest providers' part (Firebase, WorkManager). */
fun startHost(): Application {
    val app = RuntimeEnvironment.getApplication()
    // Clearing earlier instances lets initializeApp run again in every test without a
    // duplicate-app error.
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(app)
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    return app
}

fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().apply { pageStarted() }

/** What the WebView reports as a page starts in the main frame: by default the URL it loaded. */
fun MainActivity.pageStarted(url: String = webView().url!!) = web().webViewClient.onPageStarted(webView(), url, null)

fun MainActivity.webView(): WebView {
    // Expects the content view's first child to be a ViewGroup whose first child is the WebView.
    val container = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    return container.getChildAt(0) as WebView
}

fun MainActivity.web(): ShadowWebView = shadowOf(webView())

/** Calls a method of the `Android` bridge object as the page would. */
fun MainActivity.bridge(name: String, vararg args: Any?): Any? {
    val obj = web().getJavascriptInterface("Android")
    // Takes the first public method with that name, so overloads are not told apart.
    return obj.javaClass.methods.first { it.name == name }.invoke(obj, *args)
}

/** Waits for the app's background threads, running what they post to the main looper. */
fun settle(until: () -> Boolean) {
    // Gives up silently after 20 seconds. The caller's following asserts then report the failure.
    val end = System.currentTimeMillis() + 20_000
    while (!until() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}
