// Stand-in for the Xray core, a native library that no registry here serves. It checks and holds
// the config while it runs, as the core would; it opens no socket and carries no traffic.
package xray

import org.json.JSONObject

object XrayCore {
    /** The running config, null when stopped. */
    @Volatile
    var config: JSONObject? = null
        private set

    /** Throws when the config is no JSON or has no outbounds. */
    @Suppress("UNUSED_PARAMETER")
    fun start(config: String, tunFd: Int, assetDir: String) {
        val parsed = JSONObject(config)
        require(parsed.optJSONArray("outbounds")?.length() ?: 0 > 0) { "Ядро: в конфигурации нет outbounds" }
        this.config = parsed
    }

    fun stop() {
        config = null
    }
}
