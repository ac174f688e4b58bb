/*
 * Single access point for the "secure_prefs" file in app-private mode; @JvmStatic lets Java call
 * SecurePrefs.getPreferences directly instead of going through Companion.
 */
package com.miterix.quiz.account

import android.content.Context
import android.content.SharedPreferences

/** The app's private preferences (the account's `sync_enabled` flag among them). */
class SecurePrefs {
    companion object {
        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
    }
}
