package net.zaldevan.myapplication

/** Base URL for CoopNext JSON API (includes `/api/v1`). */
object CoopNextApi {
    /**
     * Endpoint paths are appended after a slash, so this value has no trailing slash.
     */
    const val BASE_URL = "https://coop-portal.example/api/v1"
}
