/*
 * Holds a login outcome; only ok is required, and every other field defaults to empty or false.
 */
package com.elmedor.xiaohongmao.network

data class LoginResult(
    val ok: Boolean,
    val error: String = "",
    val cookie: String = "",
    val username: String = "",
    val isAdmin: Boolean = false,
    val isPremium: Boolean = false,
    val hasPending: Boolean = false,
)
