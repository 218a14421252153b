/*
 * Describes a stored file by bucket, content type, crc32 and md5 checksums, etag, creation time,
 * URL, length and name, all nullable.
 */
package com.galrelia.smarthome.service.model.ota

class OtaMetaData(
    val bucketName: String?,
    val contentType: String?,
    val crc32: String?,
    val md5: String?,
    val createdTime: String?,
    val etag: String?,
    val fileUrl: String?,
    val length: Int?,
    val matDesc: String?,
    val name: String?
)
