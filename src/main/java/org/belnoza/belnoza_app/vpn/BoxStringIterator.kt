/*
 * Exposes a List through libbox's StringIterator by advancing an index from zero to the list's
 * size.
 */
package org.belnoza.belnoza_app.vpn

import io.nekohasekai.libbox.StringIterator

/**
 * Reads the list once, in order; calling next() past the end throws IndexOutOfBoundsException.
 */
internal class BoxStringIterator(
    private val items: List<String>,
) : StringIterator {
    private var i = 0
    override fun hasNext(): Boolean = i < items.size
    override fun next(): String = items[i++]
}
