/*
 * Holds one task record; every field has a default, so a TaskRow can be built without arguments.
 */
package com.elmedor.xiaohongmao.network

data class TaskRow(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val url: String = "",
    val status: String = "",
    val local_path: String = "",
    val video_create_time: String = "",
    val added_at: String = ""
)
