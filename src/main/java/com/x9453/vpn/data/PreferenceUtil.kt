/*
 * Reads and writes the signed-in account, its token and the chosen node location as strings in one
 * private shared-preferences store, and every setter applies asynchronously.
 */
package com.x9453.vpn.data

import android.content.Context

class PreferenceUtil private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE)

    var account: String?
        get() = preferences.getString("account", null)
        set(value) = preferences.edit().putString("account", value).apply()

    var token: String?
        get() = preferences.getString("token", null)
        set(value) = preferences.edit().putString("token", value).apply()

    fun getLocation(): String? = preferences.getString("location", null)

    fun setLocation(location: String?) = preferences.edit().putString("location", location).apply()

    companion object {
        // Each call builds a new wrapper over the application context, so no activity is held, and
        // all wrappers read the same store.
        fun getInstance(context: Context) = PreferenceUtil(context.applicationContext)
    }
}
