package app.util

import java.util.Collections

/**
 * The last status of each command ("running", "success", "failed"...), shared by the whole app.
 * A command never stored reads as null.
 */
class ResponseCache private constructor() {

    private val statuses: MutableMap<String?, String?> = Collections.synchronizedMap(HashMap())

    fun put(command: String?, status: String?) {
        statuses[command] = status
    }

    fun getStatus(command: String?): String? = statuses[command]

    companion object {
        @JvmStatic
        val instance = ResponseCache()
    }
}
