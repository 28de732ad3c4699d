/*
 * Exercises MyEventBus only through EventEmitterInterface: a lasting listener and a once listener
 * on one event, emit's result for an unknown event, removal by reference and by name, and the
 * listener cap.
 */
package com.valtano.libs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MyEventBusTest {
    @Test
    fun listenersAreCalledAddedAndRemoved() {
        val bus: EventEmitterInterface = MyEventBus()
        val calls = mutableListOf<String>()
        val every: (Array<out Any?>) -> Unit = { calls.add("every ${it.toList()}") }
        bus.on("e", every).once("e") { calls.add("once") }
        assertTrue(bus.emit("e", 1))
        assertTrue(bus.emit("e", 2))
        // The once listener fires only on the first emit, so the second emit adds just "every
        // [2]".
        assertEquals(listOf("every [1]", "once", "every [2]"), calls)
        assertFalse(bus.emit("unknown"))

        assertEquals(listOf(every), bus.listeners("e"))
        bus.removeListener("e", every)
        assertEquals(0, bus.listenerCount("e"))

        bus.setMaxListeners(2)
        repeat(3) { bus.on("m") {} }
        // With the cap at 2, the third listener added for "m" is not kept.
        assertEquals(2, bus.listenerCount("m"))
        bus.removeAllListeners("m")
        assertEquals(0, bus.listenerCount("m"))
        bus.removeAllListeners()
        assertFalse(bus.emit("e"))
    }
}
