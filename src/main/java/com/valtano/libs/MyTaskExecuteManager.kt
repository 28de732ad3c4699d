/*
 * Runs a queue of tasks on a fixed thread pool with at most capacity of them in flight at once.
 * run() locks a Mutex that serves as the running flag and starts a thread that keeps calling
 * consumer() while the Mutex stays locked. consumer() moves tasks from the blocking queue into the
 * pool, and counter tracks how many have been submitted but not yet ended. Once the queue is empty
 * and counter is back at zero, finish() unlocks the Mutex and calls onFinish(). batchStartTasks
 * wraps this in a suspending call that retries failing tasks.
 */
package com.valtano.libs

import android.util.Log
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

/**
 * capacity sets both the pool size and the cap on tasks in flight, and it must be at least 1
 * because newFixedThreadPool rejects smaller values.
 */
abstract class MyTaskExecuteManager<T> (private var capacity: Int, val _tasks: List<T>) {
    private var allDispatched = false
    private val counter = AtomicInteger(0)
    private val tasks: MutableList<T> = _tasks.toMutableList()
    protected val threadPool = Executors.newFixedThreadPool(capacity)
    private val buffer: BlockingQueue<T> = LinkedBlockingQueue<T>(tasks)
    private val running = Mutex(false)

    fun addTask(newTasks: List<T>) {
        tasks.addAll(newTasks)
        // Tasks added while running join the queue and are picked up by the polling loop; tasks
        // added after finish wait for the next run().
        buffer.addAll(newTasks)
        Log.d(TAG, "added " + newTasks.size + "!")
    }

    fun reset(newTasks: List<T>) {
        tasks.clear()
        tasks.addAll(newTasks)
        // Tasks already handed to the pool are not recalled, and they still decrement counter when
        // they end.
        buffer.clear()
        buffer.addAll(newTasks)
        // The lock is taken without an owner in run(), and reset() may come while idle.
        if (running.isLocked) {
            running.unlock()
        }
    }

    fun run(showAlert: Boolean = true): MyTaskExecuteManager<T> {
        if (running.isLocked) {
            if (showAlert) {
                // The exception is thrown and caught only to print a stack trace of the rejected
                // call.
                try { throw Exception("already running!") } catch (e: Exception) { Log.w(TAG, "calling run() while running, denied!"); e.printStackTrace() }
            }
            return this
        }

        Log.d(TAG, "start run")

        // the held lock marks the manager as running until finish()
        runBlocking {
            // Mutex.lock is a suspend function, so it is called inside runBlocking from this plain
            // method.
            running.lock()
        }

        // Any exception from consumer() is printed, and the loop keeps polling until finish() or
        // reset() unlocks the Mutex.
        Thread {
            while (running.isLocked) {
                try {
                    consumer()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()

        return this
    }

    internal fun finish() {
        // This check lets a repeated call do nothing, instead of unlocking twice or calling
        // onFinish again.
        if (running.isLocked) {
            running.unlock()
            counter.set(0)
            Log.d(TAG, "tasks all finished")
            onFinish()
        }
    }

    private fun consumer() {
        if (buffer.isEmpty()) {
            allDispatched()
            // The batch ends only once the last running task has ended.
            if (counter.get() == 0) {
                finish()
            }
            return
        }
        if (running.isLocked) {
            // For example, with capacity 2 and 5 queued tasks the first pass submits 2; later
            // passes submit more only as finished tasks lower counter.
            while (counter.get() < capacity && !buffer.isEmpty()) {
                counter.addAndGet(1)
                // Taken before submitting, so no runnable waits on an empty queue.
                val data = buffer.take()
                threadPool.execute {
                    // consume is a suspend function, so each pool thread blocks here for the whole
                    // task.
                    runBlocking {
                        try {
                            consume(data)
                            Log.d(TAG, "task " + data + " success!")
                        } catch (e: Exception) {
                            Log.d(TAG, "task " + data + " failed!")
                        } finally {
                            // A failed task still frees its slot, because the decrement sits in
                            // finally.
                            counter.addAndGet(-1)
                        }
                    }
                }
            }
        }
    }

    open fun allDispatched() {
        synchronized(this) {
            // The flag is never cleared, so this log appears only once over the manager's
            // lifetime.
            if (!allDispatched) {
                allDispatched = true

                Log.d(TAG, "tasks dispatched finish!")
            }
        }
    }


    protected abstract suspend fun consume(data: T)
    protected abstract fun onFinish()

    companion object {
        private const val TAG = "ChannelTaskExecuteManager"
        // Suspends until every task has ended and then resumes with true, even if some tasks kept
        // failing; results of block are discarded. An empty list finishes at once, because the
        // first consumer() call finds the queue empty and counter at zero.
        suspend fun <T>batchStartTasks(capacity: Int, maxRetry: Int = 3, tasks: List<T>, block: suspend (data: T) -> Any) = suspendCancellableCoroutine<Boolean> {
            object: MyTaskExecuteManager<T>(capacity, tasks) {
                override suspend fun consume(data: T) {
                    run(data, 1)
                }

                private suspend fun run(data: T, tryTime: Int = 1): Any {
                    try {
                        return block(data)
                    } catch (e: Exception) {}
                    Log.e(TAG, "run task failed, retrying.. time = $tryTime, max retry = $maxRetry")
                    // With maxRetry 3, block runs at tryTime 1 through 4, and a failure at 4 gives
                    // up with Unit, so a task is tried up to maxRetry + 1 times.
                    return if (tryTime > maxRetry) {
                        Unit
                    } else {
                        run(data, tryTime + 1)
                    }
                }

                override fun onFinish() {
                    Log.d("test", ">>> finish! ")
                    // This manager is never run again, so its threads are released.
                    threadPool.shutdown()
                    it.resume(true)
                }
            }.run(false)
        }
    }
}
