package lab.liquidchat.online

import android.app.Application
import android.content.Context
import android.os.Environment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
class FilesTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        StubBackend.start()
        app = startHost()
    }

    /** Where saveBytesToPublicMedia lands here: Robolectric's MediaStore takes no bytes. */
    private fun saved(name: String) =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "PrincipleSim/$name")

    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        settle { ShadowToast.getTextOfLatestToast().let { it != null && it != "Downloading..." } }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun downloadsFetchWithSessionAndSave() {
        val session = StubBackend.newSession()
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("session_token", session).commit()
        val bytes = "%PDF-1.4 lab report".toByteArray()
        StubBackend.putFile("/files/report.pdf", "application/pdf", bytes)
        val activity = launch()
        val web = activity.web()

        val fromListener = toastAfter {
            web.downloadListener.onDownloadStart(
                "https://app.sample-host.example/files/report.pdf", "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 19,
            )
        }
        assertEquals("Saved to Downloads: report.pdf", fromListener)
        assertArrayEquals(bytes, saved("report.pdf").readBytes())
        saved("report.pdf").delete()
        assertEquals("Saved to Downloads: report.pdf", toastAfter { activity.bridge("downloadFile", "/files/report.pdf", "report.pdf") })
        assertArrayEquals(bytes, saved("report.pdf").readBytes())
        assertEquals(2, StubBackend.requests.count { it == "GET /files/report.pdf Bearer $session" })

        assertEquals("Download failed: HTTP 404", toastAfter { activity.bridge("downloadFile", "/files/missing.pdf", "missing.pdf") })

        toastAfter { activity.bridge("downloadFile", "data:text/plain;base64,aGVsbG8=", "note") }
        assertEquals("hello", saved("note.txt").readText())
        activity.bridge("downloadFile", "blob:https://app.sample-host.example/42", "chart.png")
        assertTrue(web.lastEvaluatedJavascript.contains("__androidChunkedTransfer(\"blob:https:\\/\\/app.sample-host.example\\/42\", \"chart.png\", '', 'save')"))
    }
}
