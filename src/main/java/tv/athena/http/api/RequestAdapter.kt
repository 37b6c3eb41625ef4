/*
 * Declares adapters that turn an IRequest<R> into another type T, picked by factories from return
 * type and annotations.
 */
package tv.athena.http.api

import java.lang.reflect.Type

/**
 *
 * Desc: Converts an [IRequest] into another type.
 *
 */
interface RequestAdapter<R, T> {
    fun responseType(): Type

    fun adapt(request: IRequest<R>): T

    abstract class Factory {
        abstract operator fun get(returnType: Type, annotations: Array<Annotation>, httpService: IHttpService): RequestAdapter<*, *>?
    }
}
