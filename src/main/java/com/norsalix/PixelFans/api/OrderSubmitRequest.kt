package com.norsalix.PixelFans.api

// 请求参数
data class OrderSubmitRequest(
    val quantity: String,      // 数量
    val payType: String,       // 支付类型
    val productId: String,     // 产品ID
    val signature: String,     // 签名
    val totalAmount: String,   // 总金额
    val sortList: List<String>, // 排序列表
    val title: String,         // 标题
    val all: String
)
