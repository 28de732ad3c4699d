/*
 * Measures wall-clock milliseconds between successive used() calls; each used() or toString() call
 * moves the baseline lastTime forward, while now() only refreshes nowTime.
 */
package com.valtano.utils

class TimeUsageUtil {

    private var lastTime = System.currentTimeMillis()
    private var nowTime = System.currentTimeMillis()

    fun used(): Long {
        nowTime = System.currentTimeMillis()
        var usedMs = nowTime - lastTime
        lastTime = nowTime
        return usedMs
    }
    
    fun last(): Long {
        return lastTime
    }

    fun now(): Long {
        nowTime = System.currentTimeMillis()
        return nowTime
    }
    
    fun reset() {
        lastTime = System.currentTimeMillis()
        nowTime = System.currentTimeMillis()
    }

    override fun toString(): String {
        // This calls used(), so printing the object also restarts the interval.
        return "${used()}ms"
    }
}
