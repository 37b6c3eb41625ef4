package tv.athena.http.api

import java.net.InetAddress

/**
 *
 * Desc: the app's DNS, resolving a host name to its addresses
 *
 */
interface IDns {
    fun lookup(hostname: String): List<InetAddress>
}
