/*
 * Declares a Node-style event emitter. Listeners registered per event name receive emit's
 * arguments as an array. once is the isOnce form of addListener. Each mutating call returns the
 * emitter so calls can chain. A per-event listener cap is set through setMaxListeners.
 */
package com.valtano.libs

import java.util.LinkedList

interface EventEmitterInterface {
    var defaultMaxListeners: Int

    fun emit(eventName: String, vararg args: Any): Boolean

    fun on(eventName: String, listener: (args: Array<out Any?>) -> Unit): EventEmitterInterface

    fun once(eventName: String, listener: (args: Array<out Any?>) -> Unit): EventEmitterInterface

    fun addListener(eventName: String, listener: (args: Array<out Any?>) -> Unit, isOnce: Boolean = false): EventEmitterInterface

    fun removeListener(eventName: String, listener: (args: Array<out Any?>) -> Unit): EventEmitterInterface

    fun removeAllListeners(eventName: String): EventEmitterInterface

    fun removeAllListeners(): EventEmitterInterface

    fun setMaxListeners(n: Int): EventEmitterInterface

    fun listeners(eventName: String): LinkedList<(args: Array<out Any?>) -> Unit>

    fun listenerCount(eventName: String): Int
}
