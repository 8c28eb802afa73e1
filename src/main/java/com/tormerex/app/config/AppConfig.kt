/*
 * Exposes build-time settings from BuildConfig as read-only properties read on each access, while
 * DEBUG always returns false.
 */
package com.tormerex.app.config

object AppConfig {
    val APP_NAME: String
        get() = BuildConfig.APP_NAME
    val BASE_URL: String
        get() = BuildConfig.BASE_URL

    val SERVICE_TYPES: String
        get() = BuildConfig.SERVICE_TYPES
    val CUSTOM_CONFIG: String
        get() = BuildConfig.CUSTOM_CONFIG
    val DEBUG: Boolean
        get() = false
    val WS_URL: String
        get() = BuildConfig.WS_URL
}
