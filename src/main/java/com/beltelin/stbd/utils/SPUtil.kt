package com.beltelin.stbd.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * String settings kept in the app's SharedPreferences; MainApplication readies it on create.
 */
object SPUtil {
    /**
     * This is set by init. A put or get before init throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("stbd", Context.MODE_PRIVATE)
    }

    fun put(key: String, value: String) {
        // apply writes to disk later, but get sees the new value at once.
        sp.edit().putString(key, value).apply()
    }

    /**
     * A missing key gives null.
     */
    fun get(key: String): String? = sp.getString(key, null)
}
