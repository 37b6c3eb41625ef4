// Stand-in for the maker's utility library, which no registry serves: reflection helpers on
// java.lang.reflect.Type.
package tv.athena.util

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import tv.athena.http.api.IResponse

object ClazzTypeUtils {

    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is WildcardType -> getRawType(type.upperBounds[0])
        is TypeVariable<*> -> Any::class.java
        else -> throw IllegalArgumentException("Unexpected type: $type")
    }

    /**
     * A wildcard gives its upper bound: List<out Foo> gives Foo.
     */
    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val argument = type.actualTypeArguments[index]
        return if (argument is WildcardType) argument.upperBounds[0] else argument
    }

    /**
     * The form in which context, of raw type contextRawType, extends supertype, with context's
     * type arguments put in for the type variables: HashMap<String, String> gives
     * Map<String, String>.
     */
    fun getSupertype(context: Type, contextRawType: Class<*>, supertype: Class<*>): Type {
        require(supertype.isAssignableFrom(contextRawType)) { "$contextRawType is not a $supertype" }
        return findSupertype(context, contextRawType, supertype) ?: supertype
    }

    private fun findSupertype(type: Type, rawType: Class<*>, supertype: Class<*>): Type? {
        if (rawType == supertype) {
            return type
        }
        val arguments = (type as? ParameterizedType)?.actualTypeArguments
        val parents = rawType.genericInterfaces.toList() + listOfNotNull(rawType.genericSuperclass)
        for (parent in parents) {
            val resolved = if (arguments == null) parent else resolve(parent, rawType.typeParameters, arguments)
            val found = findSupertype(resolved, getRawType(resolved), supertype)
            if (found != null) {
                return found
            }
        }
        return null
    }

    private fun resolve(type: Type, variables: Array<out TypeVariable<*>>, arguments: Array<Type>): Type {
        if (type is TypeVariable<*>) {
            val index = variables.indexOf(type)
            return if (index >= 0) arguments[index] else type
        }
        if (type !is ParameterizedType) {
            return type
        }
        val resolved = type.actualTypeArguments.map { resolve(it, variables, arguments) }.toTypedArray()
        return object : ParameterizedType {
            override fun getActualTypeArguments() = resolved.clone()
            override fun getRawType() = type.rawType
            override fun getOwnerType() = type.ownerType
            override fun toString() = "${getRawType(type).name}<${resolved.joinToString()}>"
        }
    }

    /**
     * create() takes interfaces only.
     */
    fun <T> validateServiceInterface(service: Class<T>) {
        require(service.isInterface) { "API declarations must be interfaces: $service" }
    }

    /**
     * The body type of a declared return type: IRequest<Foo>, Deferred<Foo> and
     * Deferred<IResponse<Foo>> all give Foo.
     */
    fun getCallResponseType(returnType: Type): Type {
        require(returnType is ParameterizedType) { "Return type must be parameterized: $returnType" }
        val responseType = getParameterUpperBound(0, returnType)
        if (responseType is ParameterizedType && getRawType(responseType) == IResponse::class.java) {
            return getParameterUpperBound(0, responseType)
        }
        return responseType
    }
}
