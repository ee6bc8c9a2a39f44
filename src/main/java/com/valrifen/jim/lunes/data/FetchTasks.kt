/*
 * Requests the api/tasks path and returns its JSON reply unchanged.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONObject

/**
 * 读取任务列表。
 */
suspend fun fetchTasks(api: LunesApi): JSONObject {
    return api.request("api/tasks")
}
