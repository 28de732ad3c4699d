/*
 * Tests MyTaskExecuteManager under Robolectric. The first test runs batches through
 * batchStartTasks with three tasks at once and two retries. The second test drives an instance
 * directly and calls reset both before run and while a consume call is blocked.
 */
package com.valtano.libs

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MyTaskExecuteManagerTest {
    @Test
    fun batchEndsAfterEveryTaskWithRetries() = runBlocking {
        val running = AtomicInteger()
        val most = AtomicInteger()
        val ended = AtomicInteger()
        val failingTries = AtomicInteger()
        // withTimeout fails the test if the batch never reports completion.
        val done = withTimeout(20_000) {
            MyTaskExecuteManager.batchStartTasks(3, 2, (1..6).toList()) { n ->
                most.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                try {
                    delay(100L * n)
                    if (n == 6) {
                        failingTries.incrementAndGet()
                        throw Exception("fails")
                    }
                } finally {
                    running.decrementAndGet()
                    ended.incrementAndGet()
                }
            }
        }
        assertTrue(done)
        assertEquals(0, running.get())
        // Tasks 1 to 5 finish once each, which gives 5 ends. Task 6 throws on its first try and on
        // both retries, which gives 3 more. That makes 8.
        assertEquals(5 + 3, ended.get())
        assertEquals(3, failingTries.get())
        // Delays of 100·n ms keep at least three tasks running at once, so the peak reaches the
        // limit of 3 without going past it.
        assertEquals(3, most.get())
        // An empty list must still complete and return true rather than hang.
        assertTrue(withTimeout(5_000) { MyTaskExecuteManager.batchStartTasks(3, 2, emptyList<Int>()) {} })
    }

    @Test
    fun resetWorksWhileIdleAndWhileRunning() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val consumed = LinkedBlockingQueue<Int>()
        // consume blocks on the release latch, so the second reset lands while item 1 is still
        // being consumed.
        val manager = object : MyTaskExecuteManager<Int>(1, emptyList()) {
            override suspend fun consume(data: Int) {
                started.countDown()
                release.await()
                consumed.add(data)
            }
            override fun onFinish() {}
        }
        manager.reset(listOf(1))
        manager.run()
        assertTrue(started.await(10, TimeUnit.SECONDS))
        manager.reset(listOf(2))
        release.countDown()
        // The item already in progress before that reset still finishes and is recorded as 1.
        assertEquals(1, consumed.poll(10, TimeUnit.SECONDS))
    }
}
