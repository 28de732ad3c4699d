/*
 * Checks that used() measures from the last reset or used call: at least 100 ms after reset, then
 * under 50 ms right after the first read.
 */
package com.valtano.utils

import org.junit.Assert.assertTrue
import org.junit.Test

class TimeUsageUtilTest {
    @Test
    fun usedGivesTheIntervalSinceTheLastCall() {
        val time = TimeUsageUtil()
        Thread.sleep(50)
        time.reset()
        Thread.sleep(100)
        assertTrue(time.used() in 100..1000)
        assertTrue(time.used() < 50)
    }
}
