/*
 * React Native module "RCTAliOss" that uploads local files to Alibaba Cloud OSS. initWithConfig
 * builds one OSS client from STS credentials and stores it; multipartUpload resolves the given URI
 * to a filesystem path, checks the file exists and starts an asynchronous multipart upload through
 * that client, settling the JS promise from the SDK callback. initWithConfig must run first,
 * otherwise multipartUpload rejects with UPLOAD_ERROR, and calling it again replaces the client.
 */
package com.beltelin.stbd.alioss

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File

class RCTMAliOss(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "RCTAliOss"
  }

  /**
   * Set only by initWithConfig and null until then.
   */
  private var ossClient: OSS? = null

  // Helper function to get the correct file path from URI
  fun getFilePathFromUri(context: Context, uri: Uri): String? {
    // Attempt to resolve the content:// URI to an actual file path
    val contentResolver: ContentResolver = context.contentResolver
    // A non-null cursor means the content resolver recognized the URI; otherwise the URI's own
    // path is returned.
    val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
    return if (cursor != null) {
      // Reads the MediaStore DATA column from the first row; the cursor is closed even if reading
      // throws.
      val columnIndex: Int = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA)
      cursor.moveToFirst()
      try { cursor.getString(columnIndex) } finally { cursor.close() }
    } else {
      // If it's not a content URI, it could be a file:// URI, so we just return the path
      uri.path
    }
  }

  @ReactMethod
  fun initWithConfig(config: ReadableMap, promise: Promise) {
    try {
      // Null values fall back to empty strings here rather than failing.
      val endpoint = config.getString("endpoint") ?: ""
      val accessKeyId = config.getString("accessKeyId") ?: ""
      val accessKeySecret = config.getString("accessKeySecret") ?: ""
      val securityToken = config.getString("securityToken") ?: ""

      // Initialize OSS client
      val credentialProvider: OSSStsTokenCredentialProvider =
        OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)

      val conf: ClientConfiguration = ClientConfiguration()
      // 30 s connection timeout, at most 5 concurrent requests and up to 3 retries for a failed
      // request.
      conf.connectionTimeout = 30 * 1000
      conf.maxConcurrentRequest = 5
      conf.maxErrorRetry = 3

      ossClient = OSSClient(
        this.reactApplicationContext,
        endpoint,
        credentialProvider,
        conf
      )

      // Resolves true as soon as the client object is constructed.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("INIT_ERROR", e)
    }
  }

  @ReactMethod
  fun multipartUpload(options: ReadableMap, promise: Promise) {
    try {
      // Extract necessary parameters from options
      val bucketName = options.getString("bucketName") ?: ""
      val fullPathFile = options.getString("fullPathFile") ?: ""
      val filePath = options.getString("filePath") ?: ""

      val context: Context =  this@RCTMAliOss.reactApplicationContext
      val uri = Uri.parse(filePath)
      // If no path can be resolved, File(null) throws and the outer catch rejects with
      // UPLOAD_ERROR instead of FILE_NOT_FOUND.
      val cleanPath = getFilePathFromUri(context, uri)

      // Validate the file path
      if (!File(cleanPath).exists()) {
        // Rejects before any upload is queued.
        promise.reject("FILE_NOT_FOUND", "File not found: $cleanPath")
        return
      }

      // Create upload request with the cleaned path
      val request = MyMultipartUploadRequest(bucketName, fullPathFile, cleanPath)
      // Parts are 1 MiB (1,048,576 bytes); a 5.5 MiB file therefore goes up in 6 parts.
      request.partSize = 1024L * 1024
      // Callback parameters are attached only when callbackUrl is present; callbackBody is read
      // alongside it.
      if (options.hasKey("callbackUrl")) {
        request.callbackParam = mapOf(
          "callbackUrl" to options.getString("callbackUrl"),
          "callbackBody" to options.getString("callbackBody")
        )
      }

      // Perform the upload
      (ossClient ?: throw IllegalStateException("OSS client is not initialized")).asyncMultipartUpload(request, object : OSSCompletedCallback<MultipartUploadRequest<*>, CompleteMultipartUploadResult> {
        // Resolves with a map holding only an eTag key; the SDK result is not read.
        override fun onSuccess(request: MultipartUploadRequest<*>, result: CompleteMultipartUploadResult?) {
          val resultMap = Arguments.createMap().apply {
            putString("eTag", "")
          }
          promise.resolve(resultMap)
        }

        override fun onFailure(request: MultipartUploadRequest<*>, clientEx: ClientException?, serviceEx: ServiceException?) {
          // Uses the client error's message if there is one, else the service error's, else
          // "Upload failed".
          promise.reject("UPLOAD_ERROR", (clientEx ?: serviceEx)?.message ?: "Upload failed", (clientEx ?: serviceEx))
        }
      })

    } catch (e: Exception) {
      // Catches failures before the upload is queued, including the missing-client case; failures
      // after queuing arrive through onFailure.
      promise.reject("UPLOAD_ERROR", e)
    }
  }
}
