/*
 * Keeps, for each event name, an ordered list of listeners and calls them in registration order
 * when that event is emitted. Listeners added with once are dropped after the first emit that
 * reaches them. addListener refuses new entries once an event already holds defaultMaxListeners of
 * them, unless that limit is zero. Every changing call returns the bus, so calls can be chained.
 */
package com.valtano.libs

import java.util.HashMap
import java.util.LinkedList

class MyEventBus: EventEmitterInterface {
    private val events: HashMap<String, LinkedList<Listener>> = hashMapOf()
    override var defaultMaxListeners: Int = 10

    override fun emit(eventName: String, vararg args: Any): Boolean {
        if (events.contains(eventName)) {
            val onceLs = LinkedList<Listener>()
            // Once-listeners are only collected here and removed after the loop, because removing
            // from the LinkedList inside forEach would throw ConcurrentModificationException.
            events[eventName]!!.forEach { ls -> ls.listener.invoke(args); if (ls.isOnce) onceLs.add(ls) }
            onceLs.forEach { ls -> events[eventName]!!.remove(ls) }
            // The result is true whenever the name is known, even if its list is now empty.
            return true
        }
        return false
    }

    override fun on(eventName: String, listener: (args: Array<out Any?>) -> Unit): EventEmitterInterface = addListener(eventName, listener)

    override fun once(eventName: String, listener: (args: Array<out Any?>) -> Unit): EventEmitterInterface  = addListener(eventName, listener, true)

    override fun addListener(eventName: String, listener: (args: Array<out Any?>) -> Unit, isOnce: Boolean): EventEmitterInterface {
        // A limit of zero means no limit. With the limit at 10 and 10 listeners already present,
        // an eleventh is dropped without notice, and the bus is still returned.
        if (defaultMaxListeners == 0 || listenerCount(eventName) < defaultMaxListeners) {
            if (!events.containsKey(eventName)) events[eventName] = LinkedList<Listener>()
            events[eventName]?.add(Listener(listener, isOnce))
        }
        return this
    }

    override  fun removeListener(eventName: String, listener: (args: Array<out Any?>) -> Unit): EventEmitterInterface {
        if (events.containsKey(eventName)) {
            val tempLs = LinkedList<Listener>()
            // Matching is by reference, so only the very same function object that was passed to
            // on or once is removed.
            events[eventName]!!.forEach { ls -> if (ls.listener === listener) tempLs.add(ls) }
            tempLs.forEach { ls -> events[eventName]!!.remove(ls) }
        }

        return this
    }

    override fun removeAllListeners(eventName: String): EventEmitterInterface {
        // The event must already have a list, because an unknown name makes the non-null assertion
        // throw.
        events[eventName]!!.clear()
        return this
    }

    override fun removeAllListeners(): EventEmitterInterface {
        events.clear()
        return this
    }

    override fun setMaxListeners(n: Int): EventEmitterInterface {
        defaultMaxListeners = n
        return this
    }

    override fun listeners(eventName: String): LinkedList<(args: Array<out Any?>) -> Unit> {
        if (events.containsKey(eventName)) {
            // The result is a fresh copy, so changing it leaves the bus untouched.
            return LinkedList(events[eventName]!!.map { ls -> ls.listener })
        }

        return LinkedList<(args: Array<out Any?>) -> Unit>()
    }

    override fun listenerCount(eventName: String): Int {
        return if (events.containsKey(eventName)) events[eventName]!!.size else 0
    }

    data class Listener(
        val listener: ((args: Array<out Any?>) -> Unit),
        val isOnce: Boolean = false
    )
}
