/*
 * Turns HTTP service methods that return Deferred into coroutine adapters: get inspects the
 * declared return type and picks an adapter, and adapt enqueues the request and feeds its callback
 * into a CompletableDeferred. A Deferred<IResponse<Foo>> yields the whole response, while any
 * other Deferred<Foo> yields only the response result. In both adapters, cancelling the Deferred
 * cancels the underlying request, and a failure with a null throwable is replaced by an Exception
 * naming the request.
 */
package tv.athena.http

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.IResponse
import tv.athena.http.api.RequestAdapter
import tv.athena.http.api.RequestAdapter.Factory
import tv.athena.http.api.callback.ICallback
import tv.athena.util.ClazzTypeUtils

/**
 * 功能：协程调用适配工厂类
 */
class CoroutineCallAdapterFactory private constructor() : Factory() {

	companion object {
		@JvmStatic
		@JvmName("create")
		fun create(): CoroutineCallAdapterFactory {
			return CoroutineCallAdapterFactory()
		}
	}

	/**
	 * Returns null when the raw return type is not Deferred; for example Deferred<IResponse<User>>
	 * gives a ResponseCallAdapter for User, and Deferred<User> gives a BodyCallAdapter for User.
	 */
	override fun get(returnType: Type, annotations: Array<Annotation>, httpService: IHttpService): RequestAdapter<*, *>? {

		if (Deferred::class.java != ClazzTypeUtils.getRawType(returnType)) {
			return null
		}

		if (returnType !is ParameterizedType) {
			throw IllegalStateException(
				"Deferred return type must be parameterized as Deferred<Foo> or Deferred<out Foo>"
			)
		}

		val responseType = ClazzTypeUtils.getParameterUpperBound(0, returnType)
		val rawDeferredType = ClazzTypeUtils.getRawType(responseType)

		// The response branch is taken when IResponse is assignable to the raw type, that is, when
		// the raw type is IResponse or one of its supertypes.
		return if (rawDeferredType.isAssignableFrom(IResponse::class.java)) {
			if (responseType !is ParameterizedType) {
				throw IllegalStateException(
					"Response must be parameterized as Response<Foo> or Response<out Foo>"
				)
			}
			val paramType = ClazzTypeUtils.getParameterUpperBound(0, responseType)
			ResponseCallAdapter<Any>(paramType)
		} else {
			BodyCallAdapter<Any>(responseType)
		}
	}

	private class BodyCallAdapter<T>(private val responseType: Type) : RequestAdapter<T, Deferred<T?>> {
		override fun responseType(): Type {
			return responseType
		}

		override fun adapt(request: IRequest<T>): Deferred<T?> {
			val deferred = CompletableDeferred<T?>()

			// Only cancellation is forwarded to request.cancel(); normal or exceptional completion
			// leaves the request untouched.
			deferred.invokeOnCompletion {
				if (deferred.isCancelled) {
					request.cancel()
				}
			}

			request.enqueue(object : ICallback<T> {
				override fun onResponse(response: IResponse<out T>) {
					val result = response.getResult()

					// A null result is treated as an error, so this adapter completes normally
					// only with a non-null value even though the Deferred type allows null.
					if (result != null) {
						deferred.complete(result as T)
					} else {
						deferred.completeExceptionally(Exception("http response error $response"))
					}
				}

				override fun onFailure(request: IRequest<T>, t: Throwable?) {
					val e = t ?: Exception("http request error $request")
					deferred.completeExceptionally(e)
				}
			})

			return deferred
		}
	}

	private class ResponseCallAdapter<T>(private val responseType: Type) : RequestAdapter<T, Deferred<IResponse<T>>> {
		override fun responseType(): Type {
			return responseType
		}

		override fun adapt(request: IRequest<T>): Deferred<IResponse<T>> {
			val deferred = CompletableDeferred<IResponse<T>>()

			deferred.invokeOnCompletion {
				if (deferred.isCancelled) {
					request.cancel()
				}
			}

			request.enqueue(object : ICallback<T> {
				override fun onResponse(response: IResponse<out T>) {
					deferred.complete(response as IResponse<T>)
				}

				override fun onFailure(request: IRequest<T>, t: Throwable?) {
					val e = t ?: Exception("http request error $request")
					deferred.completeExceptionally(e)
				}
			})

			return deferred
		}
	}
}
