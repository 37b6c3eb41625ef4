/*
 * Lets service methods return the IRequest itself: get accepts any return type whose raw class is
 * IRequest or a subtype, records the response type from ClazzTypeUtils.getCallResponseType, and
 * adapt hands the request back unchanged. Other return types get null.
 */
package tv.athena.http

import java.lang.reflect.Type

import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.RequestAdapter
import tv.athena.http.api.RequestAdapter.Factory
import tv.athena.util.ClazzTypeUtils

class DefaultRequestAdapterFactory : Factory() {

	override fun get(returnType: Type, annotations: Array<Annotation>, httpService: IHttpService): RequestAdapter<*, IRequest<*>>? {
		val isRequest = IRequest::class.java.isAssignableFrom(ClazzTypeUtils.getRawType(returnType))

		if (!isRequest) {
			return null
		}

		val responseType = ClazzTypeUtils.getCallResponseType(returnType)

		return object : RequestAdapter<Any, IRequest<*>> {
			override fun adapt(request: IRequest<Any>): IRequest<*> {
				return request
			}

			override fun responseType(): Type {
				return responseType
			}
		}
	}
}
