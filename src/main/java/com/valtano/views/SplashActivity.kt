package com.valtano.views

import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ActivityUtils
import com.valtano.MainActivity
import com.valtano.R
import com.valtano.libs.MyTaskExecuteManager
import com.valtano.patch.PatchUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class SplashActivity : AppCompatActivity() {
    private var patchManager: PatchUpdateManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<Button>(R.id.btn).setOnClickListener {
            test()
        }
        startPatch()
    }
    
    private fun test() {
        val data = mutableListOf(1, 2, 3, 4, 5, 6)
        
        // The batch runs on its own thread, so the click returns at once and the screen stays responsive.
        Thread { runBlocking {
           MyTaskExecuteManager.batchStartTasks(
               3,
               3, 
               data){ 
                Log.d("test", "data = $it currentThreadId = ${Thread.currentThread().id}")
                // Gives a value in 3000..3099 ms. Its parity decides below whether the task
                // throws.
                val waitTime = (3000 + 100 * Math.random()).toInt()
                val startTime = System.currentTimeMillis()
                // Waits in 1 ms suspensions rather than one delay, so the loop keeps checking the
                // clock.
                while (System.currentTimeMillis() - startTime <= waitTime) {
                    delay(1)
                }
                // Randomly fail based on the wait time to exercise retries
                if(waitTime % 2 == 0) throw Exception("mock exception! need retry")
                Log.d("test", "任务" + it + "执行完毕")
            }
            Log.d("test", "批量任务执行完毕")
        } }.start()
    }

    private fun startPatch() {
        // The patch check and the 1500 ms wait run on their own thread so onCreate returns and the
        // splash layout can draw. The manager instance is obtained on that thread as well.
        Thread {
            patchManager = PatchUpdateManager.instance
            runBlocking(Dispatchers.IO) {
                patchManager?.initCheck()
                delay(1500)

                goMainActivity()
            }
        }.start()
    }

    internal fun goMainActivity() {
        ActivityUtils.startActivity(MainActivity::class.java)
        // Closing the splash means Back from MainActivity does not return here.
        finish()
    }
}
