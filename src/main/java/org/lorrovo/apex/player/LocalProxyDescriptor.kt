/*
 * Turns a loosely typed map into a LocalProxyDescriptor. It returns null when the map is null or
 * any of the six required fields is missing or has the wrong type. Headers keep only string keys
 * whose values are strings or numbers.
 */
package org.lorrovo.apex.player

internal data class LocalProxyDescriptor(
    val mediaId: String,
    val localUrl: String,
    val originalUrl: String,
    val mediaType: String,
    val host: String,
    val port: Int,
    val headers: Map<String, String>?,
) {
    companion object {
        fun fromMap(map: Map<*, *>?): LocalProxyDescriptor? {
            if (map == null) return null
            val mediaId = map["mediaId"] as? String ?: return null
            val localUrl = map["localUrl"] as? String ?: return null
            val originalUrl = map["originalUrl"] as? String ?: return null
            val mediaType = map["mediaType"] as? String ?: return null
            val host = map["host"] as? String ?: return null
            // Any Number is accepted for port and cut down by toInt, so 8080.0 becomes 8080.
            val port = (map["port"] as? Number)?.toInt() ?: return null
            val headersRaw = map["headers"] as? Map<*, *>
            // Headers become null when they are absent, not a map, or empty after filtering; for
            // example {"X": true} gives null rather than an empty map.
            val headers = headersRaw?.mapNotNull { (key, value) ->
                val headerKey = key as? String ?: return@mapNotNull null
                val headerValue = when (value) {
                    is String -> value
                    is Number -> value.toString()
                    else -> return@mapNotNull null
                }
                headerKey to headerValue
            }?.toMap()?.takeIf { it.isNotEmpty() }
            return LocalProxyDescriptor(
                mediaId = mediaId,
                localUrl = localUrl,
                originalUrl = originalUrl,
                mediaType = mediaType,
                host = host,
                port = port,
                headers = headers,
            )
        }
    }
}
