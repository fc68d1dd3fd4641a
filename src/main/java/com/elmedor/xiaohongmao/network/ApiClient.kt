package com.elmedor.xiaohongmao.network

import okhttp3.MediaType.Companion.toMediaType

/**
 * This is file-private, and it declares JSON bodies explicitly as UTF-8.
 */
private val JSON_MT = "application/json; charset=utf-8".toMediaType()
