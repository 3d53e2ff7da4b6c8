package ru.talvivik.amitabha_app

/**
 * Carries the player screen's events to the one listener that forwards them to Dart. Without a
 * listener, events are dropped.
 */
object NativePlayerEvents {
    private var listener: ((Map<String, Any?>) -> Unit)? = null

    fun setListener(listener: ((Map<String, Any?>) -> Unit)?) {
        this.listener = listener
    }

    fun send(event: Map<String, Any?>) {
        listener?.invoke(event)
    }
}
