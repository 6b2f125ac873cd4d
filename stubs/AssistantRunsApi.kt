// Stand-in for the assistant runs API (v2): it creates a run from a prompt (or continues a run),
// answers it with small keyword specialists (charging, faults, safety) that work from the prompt,
// serves the run's snapshot and follows it as server-sent events to a terminal status, and refuses
// requests without a Bearer token. Serve it with MockWebServer: dispatcher = AssistantRunsApi().
package com.telretor.battery.app.driver.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.json.JSONArray
import org.json.JSONObject

class AssistantRunsApi : Dispatcher() {
    private class Event(val type: String, val payload: JSONObject, val dataClass: String? = null)

    private class Run(val id: String, val clientTurnId: String, val prompt: String, val events: List<Event>) {
        // Events up to here have happened; following the run's events lets it run to its end.
        var published = 1
    }

    private val runs = linkedMapOf<String, Run>()

    private val specialists = listOf(
        Triple("safety", "ev.knowledge-safety", listOf("安全", "起火", "冒烟", "漏电", "进水", "碰撞")),
        Triple("fault", "ev.fault-maintenance", listOf("故障", "报警", "维修", "异响", "亮灯")),
        Triple("charging", "ev.charging-trip", listOf("充电", "续航", "电量", "换电", "行程")),
    )
    private val advice = mapOf(
        "safety" to "请先靠边停车、熄火并远离车辆，必要时拨打119，确认安全后再联系售后。",
        "fault" to "请记下仪表提示和故障码，暂停高速行驶，尽快到服务站检测。",
        "charging" to "建议电量低于20%前就近换电或充电，长途出发前规划好沿途站点。",
    )

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val authorization = request.headers["Authorization"].orEmpty()
        if (!authorization.startsWith("Bearer ") || authorization.length <= "Bearer ".length) {
            return json(401, JSONObject().put("error", "unauthorized"))
        }
        val parts = request.url.encodedPath.removePrefix("/v2/assistant/runs").split('/').filter { it.isNotEmpty() }
        val run = parts.firstOrNull()?.let { runs[it] }
        when {
            request.method == "POST" && parts.isEmpty() -> create(JSONObject(request.body!!.utf8()), null)
            request.method == "POST" && parts.getOrNull(1) == "continue" && parts.size == 2 ->
                run?.let { create(JSONObject(request.body!!.utf8()), it) } ?: json(404, JSONObject())
            request.method != "GET" || run == null -> json(404, JSONObject())
            parts.size == 1 -> json(200, snapshot(run))
            parts.size == 2 && parts[1] == "events" -> events(run, request.url.queryParameter("after")?.toIntOrNull() ?: 0)
            else -> json(404, JSONObject())
        }
    }

    private fun create(body: JSONObject, previous: Run?): MockResponse {
        val clientTurnId = body.getString("client_turn_id")
        // A retried creation with the same client turn gets the run it already made.
        val run = runs.values.firstOrNull { it.clientTurnId == clientTurnId } ?: run {
            val id = "run-${runs.size + 1}"
            val prompt = body.getString("prompt")
            Run(id, clientTurnId, prompt, plan(id, prompt, previous)).also { runs[id] = it }
        }
        return json(201, JSONObject().put("run_id", run.id).put("status", "queued"))
    }

    /** The run's whole course, worked out from its prompt (and, when continuing, the earlier one). */
    private fun plan(id: String, prompt: String, previous: Run?): List<Event> {
        val question = listOfNotNull(previous?.prompt, prompt).joinToString(" ")
        val found = specialists.filter { (_, _, terms) -> terms.any(question::contains) }
        val topics = if (found.any { it.first == "safety" }) found.filter { it.first == "safety" } else found
        val events = mutableListOf(Event("run.created", status("queued")), Event("run.planning", status("planning")))
        if (topics.isEmpty()) {
            return events + Event(
                "run.waiting_user",
                status("waiting_user").put("code", "public_clarification_required")
                    .put("message", "请补充一下「${prompt.trim()}」具体指充电、故障还是安全方面的问题？")
            )
        }
        events += Event("run.running", status("running"))
        val subject = if (previous == null) "「${prompt.trim()}」" else "「${previous.prompt.trim()}」（补充：${prompt.trim()}）"
        topics.forEachIndexed { index, (topic, agent, _) ->
            val text = "关于$subject：${advice.getValue(topic)}"
            val task = JSONObject().put("invocation_id", "$id-task-${index + 1}").put("agent_id", agent)
                .put("attempt", 1).put("audience", "public").put("content_kind", "answer")
            events += Event("agent.response.progress", JSONObject(task.toString()).put("status", "running").put("text", text.substringBefore('，') + "，"), "public")
            events += Event("agent.response.progress", task.put("status", "succeeded").put("text", text), "public")
        }
        return events + Event("run.completed", status("completed"))
    }

    private fun status(value: String) = JSONObject().put("status", value)

    private fun snapshot(run: Run): JSONObject {
        val happened = run.events.take(run.published)
        val last = happened.last().payload
        val tasks = linkedMapOf<String, JSONObject>()
        happened.filter { it.type == "agent.response.progress" }.forEach {
            tasks[it.payload.getString("invocation_id")] = JSONObject(it.payload.toString()).put("data_class", it.dataClass)
        }
        val status = last.getString("status")
        val answer = tasks.values.joinToString("\n\n") { it.getString("text") }
        val topics = specialists.filter { (_, agent, _) -> tasks.values.any { it.getString("agent_id") == agent } }.map { it.first }
        return JSONObject()
            .put("run_id", run.id)
            .put("status", status)
            .put("sequence", run.published)
            .put("tasks", JSONArray(tasks.values.toList()))
            .put("presentation", if (topics.isEmpty()) null else JSONObject()
                .put("schema_version", 1)
                .put("priority", if ("safety" in topics) "safety" else "normal")
                .put("topics", JSONArray(topics)))
            .put("result", when (status) {
                "completed" -> JSONObject().put("message", answer).put("code", "")
                "waiting_user" -> JSONObject().put("message", last.getString("message")).put("code", last.getString("code"))
                else -> null
            })
    }

    private fun events(run: Run, after: Int): MockResponse {
        run.published = run.events.size
        val stream = StringBuilder()
        run.events.withIndex().drop(after).forEach { (index, event) ->
            val data = JSONObject().put("run_id", run.id).put("sequence", index + 1).put("payload", event.payload)
            event.dataClass?.let { data.put("data_class", it) }
            stream.append("id: ${index + 1}\nevent: ${event.type}\ndata: $data\n\n")
        }
        return MockResponse(200, headersOf("Content-Type", "text/event-stream"), stream.toString())
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse(code, headersOf("Content-Type", "application/json"), body.toString())
}
