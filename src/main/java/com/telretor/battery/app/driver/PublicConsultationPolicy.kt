/*
 * Decides whether a prompt may go to public consultation. Personal prompts, or prompts containing
 * any action term, are refused. Continuations are otherwise allowed, and new prompts need a
 * question term.
 */
package com.telretor.battery.app.driver

internal object PublicConsultationPolicy {
    private val questionTerms = listOf(
        "怎么", "如何", "为什么", "什么", "区别", "建议", "注意", "原理",
        "处理", "排查", "吗", "？", "?"
    )
    private val actionTerms = listOf(
        "打开", "跳转", "导航", "打电话", "拨打", "切换", "帮我查", "查询我的",
        "预约", "下单", "支付", "提交", "报修"
    )
    fun eligible(prompt: String, personal: Boolean, continuing: Boolean): Boolean {
        if (personal || actionTerms.any(prompt::contains)) return false
        if (continuing) return true
        return questionTerms.any(prompt::contains)
    }
}
