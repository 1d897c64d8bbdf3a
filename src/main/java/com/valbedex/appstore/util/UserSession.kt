package com.valbedex.appstore.util

import android.content.Context
import com.google.gson.Gson
import com.valbedex.appstore.data.model.User

/**
 * The signed-in user, kept as JSON in appstore_prefs. getUser and getCurrentUser are the same read.
 */
object UserSession {
    private const val PREFS_NAME = "appstore_prefs"
    private const val KEY_USER = "session_user"
    private val gson = Gson()

    fun saveUser(context: Context, user: User) {
        prefs(context).edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun getUser(context: Context): User? {
        val json = prefs(context).getString(KEY_USER, null) ?: return null
        return try {
            gson.fromJson(json, User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun getCurrentUser(context: Context): User? = getUser(context)

    fun getUserId(context: Context): Int? = getUser(context)?.id

    fun isLoggedIn(context: Context): Boolean = getUser(context) != null

    fun logout(context: Context) {
        prefs(context).edit().remove(KEY_USER).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
