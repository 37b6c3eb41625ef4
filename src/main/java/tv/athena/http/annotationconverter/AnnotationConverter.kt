/*
 * Turns the annotations on a service method and on its parameters into settings on a
 * RequestBuilder. The method annotation picks the HTTP verb and builds the relative URL from a
 * base URL looked up by key plus the annotation's own path. Each parameter's annotations then
 * route its argument into headers, GET or POST params, multipart parts, the body or an explicit
 * URL. Map and List parameters are checked against their declared generic types before the
 * argument is cast. Every mismatch is thrown as an IllegalArgumentException built by
 * parameterError; the object keeps no state and only changes the builder it is given.
 */
package tv.athena.http.annotationconverter

import android.util.Log

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import tv.athena.http.RequestBuilder
import tv.athena.http.api.IMultipartBody
import tv.athena.http.api.annotations.Body
import tv.athena.http.api.annotations.DELETE
import tv.athena.http.api.annotations.Field
import tv.athena.http.api.annotations.FieldMap
import tv.athena.http.api.annotations.Get
import tv.athena.http.api.annotations.GetParam
import tv.athena.http.api.annotations.GetParamMap
import tv.athena.http.api.annotations.Header
import tv.athena.http.api.annotations.HeaderMap
import tv.athena.http.api.annotations.PUT
import tv.athena.http.api.annotations.Part
import tv.athena.http.api.annotations.PartList
import tv.athena.http.api.annotations.Post
import tv.athena.http.api.annotations.PostParam
import tv.athena.http.api.annotations.PostParamMap
import tv.athena.http.api.annotations.Query
import tv.athena.http.api.annotations.QueryMap
import tv.athena.http.api.annotations.Url
import tv.athena.util.ClazzTypeUtils

/**
 * Applies method and parameter annotations to a request builder.
 */
object AnnotationConverter {
    /**
     * Both prefixes include the colon, so a match covers only the scheme and not a host that
     * starts with "http".
     */
    private const val HTTP = "http:"
    private const val HTTPS = "https:"

    private fun convertToHttps(url: String, isHttpsPage: Boolean): String {
        if (url.startsWith(HTTPS)) {
            return url
        } else {
            return if (isHttpsPage) {
                url.replaceFirst(HTTP.toRegex(), HTTPS)
            } else {
                url
            }
        }
    }

    /**
     * Sets the verb and relative URL on the builder from a single method annotation; only the base
     * URL goes through the scheme conversion, and the annotation's path is appended unchanged.
     */
    fun <T> parseMethodAnnotation(
            request: RequestBuilder<T>,
            annotation: Annotation,
            baseUrlMap: Map<String, String>?,
            convertToHttps: Boolean
    ) {
        // If the annotation is none of the four verbs, the request stays GET with an empty path.
        var method = "GET"
        var baseUrlKey = ""
        var url = ""
        if (annotation is Get) {
            method = "GET"
            baseUrlKey = annotation.baseUrlMapping
            url = annotation.url
        } else if (annotation is Post) {
            method = "POST"
            baseUrlKey = annotation.baseUrlMapping
            url = annotation.url
        } else if (annotation is PUT) {
            method = "PUT"
            baseUrlKey = annotation.baseUrlMapping
            url = annotation.url
        } else if (annotation is DELETE) {
            method = "DELETE"
            baseUrlKey = annotation.baseUrlMapping
            url = annotation.url
        }

        var baseUrl = baseUrlMap?.get(baseUrlKey) ?: ""
        request.setMethod(method)
                .setRelativeUrl(convertToHttps(baseUrl, convertToHttps) + url)
    }

    /**
     * Applies every annotation on one parameter in declared order, each time with the same
     * declared type and argument value.
     */
    fun <T> parseParameAnnotation(
            request: RequestBuilder<T>,
            annotations: Array<Annotation>,
            type: Type,
            args: Any?
    ) {
        for (annotation in annotations) {
            parseParameAnnotation(request, annotation, type, args)
        }
    }

    /**
     * Map arguments are cast unchecked; `validateParameType` first checks the declared generic
     * types, so the cast matches what the method signature promises.
     */
    private fun <T> parseParameAnnotation(
            request: RequestBuilder<T>,
            annotation: Annotation,
            parameType: Type,
            argsValue: Any?
    ) {
        // The raw type drops generic arguments, so Map<String, String> becomes Map, and the String
        // and List checks below compare plain classes.
        var rawParameterType = ClazzTypeUtils.getRawType(parameType)
        if (annotation is Url) {
            // The check is exact equality with String, so no other declared type passes, not even
            // CharSequence.
            if (rawParameterType != String::class.java) {
                throw parameterError(
                        "@Url  must be of type String: $rawParameterType"
                )
            }
            // A null argument becomes the text "null", because Kotlin's `toString` on a null
            // `Any?` returns that.
            request.mGotUrl = argsValue.toString()
        } else if (annotation is Header) {
            // Only the declared type is checked here; the runtime value is checked by the cast
            // below.
            if (rawParameterType != String::class.java) {
                throw parameterError(
                        "@Header  must be of type String: $rawParameterType"
                )
            }
            val key = annotation.key
            // A null value fails this cast and throws.
            request.addHeader(key, argsValue as String)
        } else if (annotation is HeaderMap) {
            // The generic types are checked first, so a Map<String, Int> parameter fails here and
            // never reaches the unchecked cast.
            validateParameType(rawParameterType, parameType)
            val headers = argsValue as Map<String, String>
            request.addHeaders(headers)
        } else if (annotation is PostParam) {
            val key = annotation.key
            // As with @Url, a null argument is added as the text "null" and not skipped.
            request.addPostParam(key, argsValue.toString())
        } else if (annotation is PostParamMap) {
            validateParameType(rawParameterType, parameType)
            val postParams = argsValue as Map<String, String>
            request.addPostParams(postParams)

        } else if (annotation is GetParam) {
            val key = annotation.key
            request.addGetParam(key, argsValue.toString())
        } else if (annotation is GetParamMap) {
            validateParameType(rawParameterType, parameType)
            val getParams = argsValue as Map<String, String>
            request.addGetParams(getParams)
        } else if (annotation is Part) {
            // The multipart type is set before the argument is checked, so it is applied even when
            // the check then throws.
            request.setMultiPartType(annotation.multipartType)
            // This tests the runtime argument and not the declared type, so a null argument throws
            // even when the parameter is declared as IMultipartBody.
            if (argsValue is IMultipartBody) {
                request.addMultipartBody(argsValue)
            } else {
                throw parameterError(
                        "@Part  must be of type MultipartBody: $rawParameterType"
                )
            }
        } else if (annotation is PartList) {
            request.setMultiPartType(annotation.multipartType)
            // Any List subtype is accepted, such as ArrayList, because the element type is looked
            // up on its List supertype.
            if (List::class.java.isAssignableFrom(rawParameterType)) {
                // The element type is taken from the List supertype, so a raw List is rejected.
                // Elements must be assignable to IMultipartBody.
                var listType = ClazzTypeUtils.getSupertype(parameType, rawParameterType, List::class.java)
                if (listType is ParameterizedType) {
                    val valueType = ClazzTypeUtils.getParameterUpperBound(0, listType)
                    if (!IMultipartBody::class.java.isAssignableFrom(ClazzTypeUtils.getRawType(valueType))) {
                        throw parameterError(
                                "PartList   must be of type IMultipageBody -> Type $valueType"
                        )
                    }
                } else {
                    throw parameterError("List must include generic types (e.g., List<IMultipartBody>)")
                }
                // The cast is unchecked; only the declared element type was verified above, not
                // the elements themselves.
                request.addMultipartBodys(argsValue as List<IMultipartBody>)
            } else {
                throw parameterError("List parameter type must be List")
            }
        } else if (annotation is Field) {
            // Field and Query are handled exactly like PostParam and GetParam.
            val key = annotation.key
            request.addPostParam(key, argsValue.toString())
        } else if (annotation is FieldMap) {
            validateParameType(rawParameterType, parameType)
            val postParams = argsValue as Map<String, String>
            request.addPostParams(postParams)

        } else if (annotation is Query) {
            val key = annotation.key
            request.addGetParam(key, argsValue.toString())
        } else if (annotation is QueryMap) {
            validateParameType(rawParameterType, parameType)
            val getParams = argsValue as Map<String, String>
            request.addGetParams(getParams)
        } else if (annotation is Body) {
            // A null body argument leaves any previously set body in place.
            if (argsValue != null) {
                request.setBody(argsValue)
            }
        } else {
            // Annotations not recognised here are only logged, not rejected.
            Log.e("HttpService:", "else ----------------------->annotation:" + annotation.javaClass.name)

        }

    }

    /**
     * Accepts only a declared type assignable to Map whose Map supertype is parameterized.
     * Map<String, String> passes, Map<String, Any> fails on the value type, and a raw Map fails on
     * the missing generics.
     */
    private fun validateParameType(rawParameterType: Class<*>, parameType: Type) {
        if (!Map::class.java.isAssignableFrom(rawParameterType)) {
            throw parameterError("Map parameter type must be Map")
        }
        var mapTypes = ClazzTypeUtils.getSupertype(parameType, rawParameterType, Map::class.java)
        if (mapTypes is ParameterizedType) {
            // Index 0 is the key type and index 1 the value type, following the order of Map's
            // type parameters.
            var keyType = ClazzTypeUtils.getParameterUpperBound(0, mapTypes)
            var valueType = ClazzTypeUtils.getParameterUpperBound(1, mapTypes)
            // Key and value types must equal String exactly; subtypes and other types both fail.
            if (String::class.java != keyType || String::class.java != valueType) {
                throw parameterError(
                        "Map keys or values must be of type String" +
                                " -> keyType:$keyType ,valueType $valueType"
                )
            }
        } else {
            throw parameterError("Map must include generic types (e.g., Map<String, String>)")
        }
    }

    /**
     * Convenience overload that builds the error without a cause.
     */
    private fun methodError(message: String, vararg args: Any?): RuntimeException {
        return methodError(null, message, *args)
    }

    private fun methodError(
            cause: Throwable?,
            message: String,
            vararg args: Any?
    ): RuntimeException {
        // Messages go through `String.format`, so a '%' in the text is read as a format specifier.
        return IllegalArgumentException(String.format(message, *args), cause)
    }

    /**
     * Appends the fixed suffix " (parameter #)" to the message and forwards it to methodError
     * without a cause, so the text is formatted with the given args.
     */
    private fun parameterError(
            message: String,
            vararg args: Any?
    ): RuntimeException {
        return methodError(
                message + " (parameter #)", *args
        )
    }

}
