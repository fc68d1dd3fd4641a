/*
 * Immutable record pairing a name and value with a boolean flag.
 */
package com.elmedor.xiaohongmao.ui

/**
 * Equality compares all three fields.
 */
internal data class CardType(
    val name: String,
    val value: String,
    val hasCardNo: Boolean
)
