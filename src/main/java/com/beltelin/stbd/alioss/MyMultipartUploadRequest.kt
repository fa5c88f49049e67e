/*
 * Gives the OSS SDK's generic MultipartUploadRequest a concrete self type for bucket, key and
 * path.
 */
package com.beltelin.stbd.alioss

import com.alibaba.sdk.android.oss.model.MultipartUploadRequest

class MyMultipartUploadRequest(bucketName: String, objectKey: String, uploadFilePath: String?) :
  MultipartUploadRequest<MyMultipartUploadRequest>(bucketName, objectKey, uploadFilePath)
