package tv.athena.http.api.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 *
 * Desc: PUT, a PUT request
 *
 * @param url relative url, appended to the base url
 * @param baseUrlMapping key of the base url given to putBaseUrlMapping
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PUT(val url: String = "", val baseUrlMapping: String = "")
