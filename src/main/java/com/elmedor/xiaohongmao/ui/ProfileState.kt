package com.elmedor.xiaohongmao.ui

/**
 * The profile as loadProfile reads it from the server; the defaults stand until it is loaded.
 */
data class ProfileState(
    val username: String = "",
    val email: String = "",
    val taskCount: Int = 0,
    val maxTasks: Int = 50,
    val premiumActive: Boolean = false,
    val premiumUntil: String = "",
    val createdAt: String = ""
)
