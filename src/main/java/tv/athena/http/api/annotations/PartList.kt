package tv.athena.http.api.annotations

import tv.athena.http.api.IMultipartBody
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 *
 * Desc: PartList, a List<IMultipartBody> of parts
 *
 * @param multipartType Content-Type of the multipart body
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class PartList(val multipartType: String = IMultipartBody.FORM)
