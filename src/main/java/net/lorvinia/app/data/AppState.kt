/*
 * Holds an immutable snapshot of subscription, server list and routing settings; every field has a
 * default, so AppState() builds an empty state.
 */
package net.lorvinia.app.data

data class AppState(
    val subscriptionUrl: String = "",
    val title: String = "",
    val servers: List<Server> = emptyList(),
    val selected: Int = 0,
    val expireAt: Long? = null,
    val usedBytes: Long = 0L,
    val supportUrl: String = "",
    val webPageUrl: String = "",
    val routingEnabled: Boolean = true,
    val routingName: String = "",
    val updatedAt: Long = 0L,
)
