/*
 * Holds a routing configuration read from a JSON object and keeps the original text in raw. The
 * companion's fetch downloads that text over HTTP and passes it to parse. Parse maps each known
 * key to a field, filling a default for a missing scalar key and an empty list for a missing
 * array.
 */
package net.lorvinia.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Профиль маршрутизации, разбираемый из JSON.
 */
data class RoutingProfile(
    val name: String,
    val globalProxy: Boolean,
    val remoteDoh: String,
    val domesticDoh: String,
    val domesticDnsIp: String,
    val geoipUrl: String,
    val geositeUrl: String,
    val routeOrder: List<String>,
    val domainStrategy: String,
    val directSites: List<String>,
    val directIp: List<String>,
    val proxySites: List<String>,
    val proxyIp: List<String>,
    val blockSites: List<String>,
    val blockIp: List<String>,
    val lastUpdated: Long,
    val raw: String,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(text: String): RoutingProfile {
            val o = JSONObject(text)
            // Turns a possibly absent array into strings, so a null array gives an empty list.
            // Each element goes through optString, so the number 5 becomes "5", and blank entries
            // are dropped.
            fun JSONArray?.toList(): List<String> {
                if (this == null) return emptyList()
                return (0 until this.length()).map { this.optString(it) }
                    .filter { it.isNotBlank() }
            }
            return RoutingProfile(
                name = o.optString("Name", "INTI"),
                globalProxy = o.optString("GlobalProxy", "true") != "false",
                remoteDoh = o.optString("RemoteDNSDomain", "https://1.1.1.1/dns-query"),
                domesticDoh = o.optString("DomesticDNSDomain", "https://77.88.8.8/dns-query"),
                domesticDnsIp = o.optString("DomesticDNSIP", "77.88.8.8"),
                geoipUrl = o.optString("Geoipurl"),
                geositeUrl = o.optString("Geositeurl"),
                routeOrder = o.optString("RouteOrder", "block-direct-proxy").split("-"),
                domainStrategy = o.optString("DomainStrategy", "AsIs"),
                directSites = o.optJSONArray("DirectSites").toList(),
                directIp = o.optJSONArray("DirectIp").toList(),
                proxySites = o.optJSONArray("ProxySites").toList(),
                proxyIp = o.optJSONArray("ProxyIp").toList(),
                blockSites = o.optJSONArray("BlockSites").toList(),
                blockIp = o.optJSONArray("BlockIp").toList(),
                lastUpdated = o.optString("LastUpdated").toLongOrNull() ?: 0,
                raw = text,
            )
        }

        @Throws(IOException::class, JSONException::class)
        fun fetch(url: String): RoutingProfile {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds: 15 seconds to connect and 20 seconds for each
            // read.
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("User-Agent", Subscription.USER_AGENT)
            try {
                // A status outside 200..299 throws before the body is read, so parse never runs,
                // and the finally block still disconnects.
                if (conn.responseCode !in 200..299)
                    error("Профиль маршрутизации: ${conn.responseCode}")
                val text = conn.inputStream.bufferedReader().readText()
                return parse(text)
            } finally {
                conn.disconnect()
            }
        }
    }
}
