package com.elmedor.xiaohongmao.ui

/**
 * All fields default, so an order missing any field still builds.
 */
data class OrderItem(
    // 订单编号
    val id: Int = 0,
    // 套餐时长
    val months: Int = 0,
    // 支付金额
    val amount: Int = 0,
    // 订单状态
    val status: String = "",
    // 驳回原因
    val rejectReason: String = "",
    // 提交时间
    val submittedAt: String = ""
)
