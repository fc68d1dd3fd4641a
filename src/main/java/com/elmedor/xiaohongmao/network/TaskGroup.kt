package com.elmedor.xiaohongmao.network

/* ---------- 数据类 ---------- */

data class TaskGroup(
    val group_title: String = "",
    val total: Int = 0,
    val rows: List<TaskRow> = emptyList(),
    val has_more: Boolean = false,
)
