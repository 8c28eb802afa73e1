package com.tormerex.app.config

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

object RetrofitClient {
    /**
     * Keeps cookies in memory per host; a cookie replaces the one of the same name.
     */
    class SimpleCookieJar : CookieJar {
        private val store = mutableMapOf<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            store[url.host] = store[url.host].orEmpty().filter { old -> cookies.none { it.name == old.name } } + cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = store[url.host].orEmpty()
    }
}
