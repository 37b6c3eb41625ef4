// Stand-in for the maker's service-registry annotation, which no registry serves.
package tv.athena.annotation

import kotlin.reflect.KClass

/**
 * Marks the class the host's service registry builds for serviceInterface.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ServiceRegister(val serviceInterface: KClass<*>)
