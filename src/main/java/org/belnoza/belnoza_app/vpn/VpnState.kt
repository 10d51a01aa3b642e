package org.belnoza.belnoza_app.vpn

/**
 * Общее состояние VPN.
 *
 * [update] меняет состояние и дёргает каждого слушателя со свежим снимком.
 */
object VpnState {

    enum class Stage(val wire: String) {
        DISCONNECTED("disconnected"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        RECONNECTING("reconnecting"),
        ERROR("error"),
    }

    @Volatile var stage: Stage = Stage.DISCONNECTED
        private set
    @Volatile var node: String? = null
    @Volatile var location: String? = null
    @Volatile var error: String? = null
    @Volatile var up: Long = 0
    @Volatile var down: Long = 0

    /**
     * This is a set, so registering the same lambda twice keeps one entry.
     */
    private val listeners = mutableSetOf<(Map<String, Any?>) -> Unit>()

    fun addListener(l: (Map<String, Any?>) -> Unit) {
        synchronized(listeners) { listeners.add(l) }
        // The first snapshot is delivered outside the lock, on the caller's thread.
        l(snapshot())
    }

    fun removeListener(l: (Map<String, Any?>) -> Unit) {
        synchronized(listeners) { listeners.remove(l) }
    }

    /**
     * Runs whole under this object's lock; a stage, up or down left out is read there, so a
     * concurrent update is never overwritten with a stale copy.
     */
    @Synchronized
    fun update(
        stage: Stage? = null,
        node: String? = this.node,
        location: String? = this.location,
        error: String? = null,
        up: Long? = null,
        down: Long? = null,
    ) {
        this.stage = stage ?: this.stage
        this.node = node
        this.location = location
        this.error = error
        this.up = up ?: this.up
        this.down = down ?: this.down
        val snap = snapshot()
        // Listeners are copied under their lock and called outside it, so a callback can add or
        // remove listeners without a concurrent modification. They are still called under this
        // object's lock, so they get the snapshots in the order of the updates.
        synchronized(listeners) { listeners.toList() }.forEach { it(snap) }
    }

    @Synchronized
    fun snapshot(): Map<String, Any?> = mapOf(
        "stage" to stage.wire,
        "node" to node,
        "location" to location,
        "error" to error,
        "up" to up,
        "down" to down,
    )
}
