package net.zaldevan.myapplication

/** Base URL for CoopNext JSON API (includes `/api/v1`). */
object CoopNextApi {
    /**
     * Endpoint paths are appended after a slash, so this value has no trailing slash. The system
     * property coopnext.base_url, when set, points it at another server.
     */
    val BASE_URL: String
        get() = System.getProperty("coopnext.base_url") ?: "https://coop-portal.example/api/v1"
}
