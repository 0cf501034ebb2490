package net.lorvinia.app.data

/** Результат приёма подписки. */
data class SubscriptionResult(
    val title: String,
    val servers: List<Server>,
    val expireAt: Long?,
    val usedBytes: Long,
    val supportUrl: String,
    val webPageUrl: String,
    val routingUrl: String,
)
