package com.galrelia.smarthome.utils

/**
 * Hands events to subscribers kept by key; a new subscription under a key replaces the old one.
 */
class HandleCallbackImpl {
    private val subscribers = LinkedHashMap<Int, Pair<String, (event: String, data: DataEvent) -> Unit>>()

    fun subscriber(key: Int, tag: String, action: (event: String, data: DataEvent) -> Unit) {
        synchronized(subscribers) { subscribers[key] = tag to action }
    }

    fun removeSubscriber(key: Int) {
        synchronized(subscribers) { subscribers.remove(key) }
    }

    fun sendEvent(event: String, data: DataEvent) {
        val actions = synchronized(subscribers) { subscribers.values.map { it.second } }
        actions.forEach { it(event, data) }
    }
}
