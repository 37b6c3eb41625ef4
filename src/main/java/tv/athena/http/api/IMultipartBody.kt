package tv.athena.http.api

import java.io.File

interface IMultipartBody {

    /**
     * Standard multipart subtypes; mimeType is a plain String, so implementations may return
     * values outside this set.
     */
    companion object {
        const val MIXED: String = "multipart/mixed"
        const val ALTERNATIVE: String = "multipart/alternative"
        const val DIGEST: String = "multipart/digest"
        const val PARALLEL: String = "multipart/parallel"
        const val FORM: String = "multipart/form-data"
    }

    /**
     * Content-Type, multipart/mixed, multipart/alternative, multipart/digest, multipart/parallel, multipart/form-data
     */
    val mimeType: String

    /**
     * The key of the request attachment
     */
    val name: String

    /**
     * The file name of the attachment
     */
    val fileName: String?

    /**
     * attachment file
     */
    val file: File
}
