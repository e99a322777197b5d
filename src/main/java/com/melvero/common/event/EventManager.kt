/*
 * Keeps a process-wide map from trigger names to queued EventTask lists; tasks are added per
 * trigger, and each list runs once and is dropped when its trigger fires.
 */
package com.melvero.common.event

object EventManager {

    private val eventMap: MutableMap<String, MutableList<EventTask>> = LinkedHashMap()

    class IOException : RuntimeException()

    @JvmStatic
    fun clearEvent(trigger: String) {
        if (eventMap.containsKey(trigger))
            eventMap.remove(trigger)
    }

    /**
     * Removes all registered event tasks.
     */
    @JvmStatic
    fun clearEvents() {
        eventMap.clear()
    }

    @JvmStatic
    fun executeEvent(currentTrigger: String) {
        if (eventMap.containsKey(currentTrigger)) {
            val toProcess = eventMap[currentTrigger]
            // The list is removed before its tasks run, so a task that registers for the same
            // trigger joins a fresh list for the next firing instead of this loop.
            eventMap.remove(currentTrigger)
            if (toProcess != null) {
                for (task in toProcess) {
                    task.onEvent()
                }
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun addEventTask(trigger: String, eventTask: EventTask, createIfDoesntExist: Boolean = true) {
        // When createIfDoesntExist is false, an existing list for the trigger is replaced by a new
        // one-task list.
        if (eventMap.containsKey(trigger) && createIfDoesntExist) {
            val existingTask: MutableList<EventTask>? = eventMap[trigger]
            existingTask?.add(eventTask)
        } else {
            // create the arraylist
            val taskList = mutableListOf(eventTask)
            eventMap[trigger] = taskList
        }
    }
}
