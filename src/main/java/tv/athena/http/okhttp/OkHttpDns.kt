/*
 * Adapts the app's IDns to OkHttp's Dns by forwarding each lookup.
 */
package tv.athena.http.okhttp

import java.net.InetAddress
import okhttp3.Dns
import tv.athena.http.api.IDns

/**
 * 使用应用设置的 IDns 解析域名
 */
class OkHttpDns(private val dns: IDns) : Dns {

    override fun lookup(hostname: String): List<InetAddress> = dns.lookup(hostname)
}
