/*
 * Holds one multipart attachment and returns each constructor value unchanged through the
 * IMultipartBody properties.
 */
package tv.athena.http.api

import java.io.File

/**
 * mContentType is not checked against the IMultipartBody constants.
 */
class MultipartBody(
    val mContentType: String,
    val mName: String,
    val mFileName: String?,
    val mFile: File
) : IMultipartBody {

    override val mimeType: String
        get() = mContentType

    override val name: String
        get() = mName

    override val fileName: String?
        get() = mFileName

    override val file: File
        get() = mFile
}
