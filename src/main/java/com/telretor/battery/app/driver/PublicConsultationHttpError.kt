/*
 * IOException carrying a failed request's HTTP status, with a user-facing message chosen for 401,
 * 403, 404, 409, 422, 429 or any other status.
 */
package com.telretor.battery.app.driver

import java.io.IOException

internal class PublicConsultationHttpError(val status: Int) : IOException(
    when (status) {
        401 -> "登录已失效，请重新登录。"
        403 -> "当前账号或项目没有咨询权限。"
        404 -> "咨询服务或这条任务暂不可用。"
        409 -> "任务状态已变化，请刷新结果或开始新的咨询。"
        422 -> "这条咨询涉及车辆查询或操作，请使用对应服务入口。"
        429 -> "咨询请求较多，请稍后恢复。"
        else -> "咨询服务暂不可用，请稍后恢复。"
    }
)
