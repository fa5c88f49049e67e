// Stand-in for the Alibaba OSS server, which can't be had here: a small working OSS server on
// 127.0.0.1 for multipart uploads (initiate, upload part, complete), keeping the objects in memory.
// Complete assembles the parts in PartNumber order; with an x-oss-callback header it posts the
// callback body to the callback url and returns that reply. It writes the header names exactly as
// the OSS SDK reads them, which the JDK's own HTTP server would not.
package stubs.oss

import android.util.Base64
import org.json.JSONObject
import java.io.Closeable
import java.io.InputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class OssServer : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val endpoint = "http://127.0.0.1:${server.localPort}"

    /** Stored objects by "bucket/key". */
    val objects = ConcurrentHashMap<String, ByteArray>()

    /** Parts of the open uploads, by upload id and part number. */
    val uploads: MutableMap<String, MutableMap<Int, ByteArray>> = ConcurrentHashMap()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    override fun close() = server.close()

    private fun readLine(input: InputStream) =
        generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("").trimEnd('\r')

    /**
     * Unlike OSS, this server checks no request signature: the Authorization header is read and
     * ignored, so any key id, secret and token upload.
     */
    private fun serve(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val (method, target) = readLine(input).split(" ")
        val headers = generateSequence { readLine(input).ifEmpty { null } }
            .associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
        val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0)
        val name = URLDecoder.decode(target.substringBefore("?").removePrefix("/"), "UTF-8")
        val query = target.substringAfter("?", "").split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val uploadId = query["uploadId"]
        var type = "application/xml"
        var status = "200 OK"
        var etag = ""
        val reply = when {
            method == "POST" && "uploads" in query -> {
                val id = UUID.randomUUID().toString()
                uploads[id] = ConcurrentHashMap()
                "<InitiateMultipartUploadResult><UploadId>$id</UploadId></InitiateMultipartUploadResult>"
            }
            method == "PUT" && uploadId in uploads -> {
                uploads.getValue(uploadId!!)[query.getValue("partNumber").toInt()] = body
                etag = "\"%032x\"".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(body)))
                ""
            }
            method == "POST" && uploadId in uploads -> {
                val parts = uploads.remove(uploadId)!!
                val numbers = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(String(body)).map { it.groupValues[1].toInt() }
                objects[name] = numbers.sorted().map { parts.getValue(it) }.fold(ByteArray(0), ByteArray::plus)
                val callback = headers["x-oss-callback"]
                // The completion reply carries only Key, whereas OSS also returns Bucket, Location
                // and ETag.
                if (callback == null) {
                    "<CompleteMultipartUploadResult><Key>$name</Key></CompleteMultipartUploadResult>"
                } else {
                    type = "application/json"
                    // The callback body is posted as sent. OSS fills in its ${...} system
                    // variables and signs the callback request, and neither happens here.
                    postCallback(JSONObject(String(Base64.decode(callback, Base64.DEFAULT))))
                }
            }
            else -> {
                status = "400 Bad Request"
                "<Error><Code>InvalidRequest</Code></Error>"
            }
        }
        val bytes = reply.toByteArray()
        val head = "HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n" +
            (if (etag.isEmpty()) "" else "ETag: $etag\r\n") + "Connection: close\r\n\r\n"
        socket.getOutputStream().apply { write(head.toByteArray() + bytes); flush() }
    }

    private fun postCallback(callback: JSONObject): String {
        val connection = URL(callback.getString("callbackUrl")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", callback.optString("callbackBodyType", "application/x-www-form-urlencoded"))
        connection.outputStream.use { it.write(callback.getString("callbackBody").toByteArray()) }
        return connection.inputStream.use { String(it.readBytes()) }
    }
}
