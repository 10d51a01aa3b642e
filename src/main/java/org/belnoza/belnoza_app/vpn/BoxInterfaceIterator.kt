/*
 * Wraps a list so libbox can walk it with hasNext and next, in list order, one pass only.
 */
package org.belnoza.belnoza_app.vpn

import io.nekohasekai.libbox.NetworkInterface as Iface
import io.nekohasekai.libbox.NetworkInterfaceIterator

internal class BoxInterfaceIterator(
    private val items: List<Iface>,
) : NetworkInterfaceIterator {
    private var i = 0
    override fun hasNext(): Boolean = i < items.size
    override fun next(): Iface = items[i++]
}
