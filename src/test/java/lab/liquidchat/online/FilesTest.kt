/*
 * Tests MainActivity's download, save and share paths against a local stub backend. Each test
 * starts the stub and the host, launches the activity, and drives it through the WebView download
 * listener or the Android bridge. It then waits for the final toast or the started chooser. Saved
 * bytes are read back through MediaStore or the shared FileProvider URI. The stub records every
 * request, so the tests can also check that downloads carry the stored session as a bearer token.
 */
package lab.liquidchat.online

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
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

    /** The bytes of the newest MediaStore entry of that name. */
    private fun saved(name: String, collection: Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI): ByteArray {
        val resolver = app.contentResolver
        resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(name), null)!!.use {
            assertTrue(it.moveToLast())
            return resolver.openInputStream(ContentUris.withAppendedId(collection, it.getLong(0)))!!.use { s -> s.readBytes() }
        }
    }

    private fun toastAfter(action: () -> Unit): String {
        // The reset keeps a toast from an earlier step from being taken for this one. The settle
        // condition skips the interim "Downloading..." toast and waits for the final message.
        ShadowToast.reset()
        action()
        settle { ShadowToast.getTextOfLatestToast().let { it != null && it != "Downloading..." } }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun downloadsFetchWithSessionAndSave() {
        val session = StubBackend.newSession()
        // commit writes synchronously, so the session is in place before launch reads it.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("session_token", session).commit()
        val bytes = "%PDF-1.4 lab report".toByteArray()
        StubBackend.putFile("/files/report.pdf", "application/pdf", bytes)
        val activity = launch()
        val web = activity.web()

        // The listener path and the bridge path both fetch the same file. The request count below
        // is 2 only if each sent the session.
        val fromListener = toastAfter {
            web.downloadListener.onDownloadStart(
                "https://app.sample-host.example/files/report.pdf", "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 19,
            )
        }
        assertEquals("Saved to Downloads: report.pdf", fromListener)
        assertArrayEquals(bytes, saved("report.pdf"))
        assertEquals("Saved to Downloads: report.pdf", toastAfter { activity.bridge("downloadFile", "/files/report.pdf", "report.pdf") })
        assertArrayEquals(bytes, saved("report.pdf"))
        assertEquals(2, StubBackend.requests.count { it == "GET /files/report.pdf Bearer $session" })

        // A 404 from the stub comes back as a toast naming the status.
        assertEquals("Download failed: HTTP 404", toastAfter { activity.bridge("downloadFile", "/files/missing.pdf", "missing.pdf") })

        // A data URL is decoded locally without a request. The name "note" gains its extension
        // from the MIME type, giving "note.txt".
        toastAfter { activity.bridge("downloadFile", "data:text/plain;base64,aGVsbG8=", "note") }
        assertEquals("hello", String(saved("note.txt")))
        // A blob URL cannot be fetched natively, so the bridge hands it back to page script. The
        // URL is escaped as a JSON string, with the name, an empty type and the "save" action.
        activity.bridge("downloadFile", "blob:https://app.sample-host.example/42", "chart.png")
        assertTrue(web.lastEvaluatedJavascript.contains("__androidChunkedTransfer(\"blob:https:\\/\\/app.sample-host.example\\/42\", \"chart.png\", '', 'save')"))
    }

    @Test
    fun saveBase64AndChunkedTransferSaveDecodedBytesUnderCleanNames() {
        val activity = launch()
        // "my notes#top" is saved as "my_notes.txt". The space becomes an underscore, the part
        // from "#" on is dropped, and the extension comes from the MIME type.
        assertEquals("Saved to Downloads: my_notes.txt",
            toastAfter { activity.bridge("saveBase64File", "data:text/plain;base64,aGVsbG8=", "my notes#top", null) })
        assertEquals("hello", String(saved("my_notes.txt")))

        // "chart (1).png?v=2" ends up as "chart__1_.png". The query is dropped, and the space and
        // parentheses each become an underscore.
        val id = activity.bridge("beginFileTransfer", "chart (1).png?v=2", "image/png") as String
        // The first chunk may keep its data-URL prefix, while later chunks are bare base64.
        // Decoded in order, they must join to the bytes asserted below.
        activity.bridge("appendFileChunk", id, "data:image/png;base64,AAEC")
        activity.bridge("appendFileChunk", id, "AwQF")
        // A chunk for an unknown id is ignored and does not disturb the real transfer.
        activity.bridge("appendFileChunk", "unknown", "AAAA")
        // With an image MIME type the file goes to the Images collection, which the toast calls
        // the Gallery.
        assertEquals("Saved to Gallery: chart__1_.png", toastAfter { activity.bridge("finishFileTransfer", id, "save") })
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4, 5), saved("chart__1_.png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI))

        ShadowToast.reset()
        // The first finish consumes the transfer, so finishing the same id again produces no
        // toast.
        activity.bridge("finishFileTransfer", id, "save")
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsFileProviderUriInChooser() {
        val activity = launch()
        val started = shadowOf(activity).apply { clearNextStartedActivities() }
        // Waits for the chooser and checks that it wraps an ACTION_SEND with read permission on a
        // FileProvider URI. Returns the send intent together with the file's text, read through
        // that URI.
        fun shared(): Pair<Intent, String> {
            settle { started.peekNextStartedActivity() != null }
            val chooser = started.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("lab.liquidchat.online.fileprovider", uri.authority)
            return send to app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
        }
        // The data URL's MIME type is carried onto the send intent, as the assert on its type
        // shows.
        activity.bridge("shareBase64File", "data:text/csv;base64,YSxiCg==", "table", null)
        val (send, text) = shared()
        assertEquals("text/csv", send.type)
        assertEquals("a,b\n", text)

        // A chunked transfer finished with "share" goes through the same chooser path as
        // shareBase64File.
        val id = activity.bridge("beginFileTransfer", "log.txt", "text/plain") as String
        activity.bridge("appendFileChunk", id, "b2s=")
        activity.bridge("finishFileTransfer", id, "share")
        assertEquals("ok", shared().second)
    }
}
