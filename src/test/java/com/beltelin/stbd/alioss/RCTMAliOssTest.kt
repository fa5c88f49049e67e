package com.beltelin.stbd.alioss

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import com.beltelin.stbd.StbdPackage
import com.beltelin.stbd.newReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.oss.OssServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.random.Random

/** The host's part: a provider that gives a file's path in its "_data" column. */
class PathProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(uri.path)) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class RCTMAliOssTest {
    private val server = OssServer()
    private val oss = StbdPackage().createNativeModules(newReactContext()).single() as RCTMAliOss

    @After
    fun stop() = server.close()

    private fun init() {
        val promise = mock(Promise::class.java)
        oss.initWithConfig(JavaOnlyMap.of("endpoint", server.endpoint, "accessKeyId", "id", "accessKeySecret", "secret", "securityToken", "token"), promise)
        verify(promise).resolve(true)
    }

    private fun upload(filePath: String, vararg extra: String): Promise {
        val promise = mock(Promise::class.java)
        // The object key is dir/ plus the last path segment, so a content uri's key still matches
        // its temp file's name.
        oss.multipartUpload(JavaOnlyMap.of("bucketName", "stbd-bucket", "fullPathFile", "dir/" + filePath.substringAfterLast("/"), "filePath", filePath, *extra), promise)
        return promise
    }

    private fun file(size: Int) = File.createTempFile("upload", ".bin").apply { writeBytes(Random.nextBytes(size)); deleteOnExit() }

    @Test
    fun uploadsFromPathAndFileAndContentUris() {
        init()
        Robolectric.setupContentProvider(PathProvider::class.java, "stbd.files")
        // The large file is 2,097,275 bytes, 123 bytes past 2 MiB, and far larger than the other
        // two files.
        val big = file(2 * 1024 * 1024 + 123)
        val small = file(1000)
        val shared = file(5000)
        for (path in listOf(big.path, "file://" + small.path, "content://stbd.files" + shared.path)) {
            // OssServer's completion reply carries no ETag, so an empty eTag is expected.
            verify(upload(path), timeout(10000)).resolve(JavaOnlyMap.of("eTag", ""))
        }
        // Objects are stored as bucket/key, with the key built from the temp file's name as in
        // upload.
        for (f in listOf(big, small, shared)) assertArrayEquals(f.readBytes(), server.objects["stbd-bucket/dir/" + f.name])
    }

    @Test
    fun missingFileRejectsAndSendsNothing() {
        init()
        verify(upload("/no/such/file.bin")).reject(eq("FILE_NOT_FOUND"), anyString())
        // A missing file must be rejected before any multipart upload is opened on the server.
        assertEquals(0, server.uploads.size)
    }

    @Test
    fun uploadBeforeInitRejects() {
        verify(upload(file(10).path)).reject(eq("UPLOAD_ERROR"), any<Throwable>())
    }

    @Test
    fun closedPortRejectsUploadError() {
        // Closing the server first leaves its port unbound, so connections are refused. The 20 s
        // timeout leaves room for a slow failure.
        server.close()
        init()
        verify(upload(file(10).path), timeout(20000)).reject(eq("UPLOAD_ERROR"), anyString(), any<Throwable>())
    }

    @Test
    fun callbackReceivesBody() {
        init()
        var received = ""
        // Port 0 takes any free port. The handler records the body OssServer posts and answers
        // with JSON.
        val callback = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        callback.createContext("/done") { exchange ->
            received = String(exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(200, 2)
            // "{}" is 2 bytes, which matches the length given to sendResponseHeaders.
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        callback.start()
        val url = "http://127.0.0.1:${callback.address.port}/done"
        // callbackUrl and callbackBody ride in as extra map pairs, and OssServer posts the body to
        // the url when completing the upload.
        verify(upload(file(10).path, "callbackUrl", url, "callbackBody", "uploaded=1"), timeout(10000)).resolve(JavaOnlyMap.of("eTag", ""))
        callback.stop(0)
        // received is written on the callback server's thread and read only after the promise
        // resolved and the server stopped.
        assertEquals("uploaded=1", received)
    }
}
