// Stand-in for the device's launcher and process start: runs the app under Robolectric against the
// backend stand-in and prints the URL MainActivity loaded. README: mvn -q test -Dtest=AppLauncher
package stubs

import android.content.Intent
import lab.liquidchat.online.launch
import lab.liquidchat.online.startHost
import lab.liquidchat.online.web
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        StubBackend.start()
        startHost()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        println("MainActivity loaded: " + launch(launcher).web().lastLoadedUrl)
    }
}
