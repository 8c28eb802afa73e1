/*
 * Saves the user's token in private "auth" preferences and reads it back.
 */
package com.tormerex.app.datastore

import android.content.Context

/**
 * The signed-in user's token.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Null until saveToken has run once.
     */
    fun getToken(): String? = prefs.getString("token", null)

    fun saveToken(token: String) {
        // apply() updates memory at once and writes to disk later.
        prefs.edit().putString("token", token).apply()
    }
}
