/*
 * Drives the launcher through AppHost. The first test checks that SplashActivity starts with its
 * button, then finishes and opens MainActivity loading the game start page. The second clicks the
 * button and checks that the batch runs in the background. It waits for the final log and then
 * pairs start logs with end logs.
 */
package com.valtano.views

import android.util.Log
import android.widget.Button
import com.valtano.AppHost
import com.valtano.MainActivity
import com.valtano.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun startShowsSplashThenGameScreen() {
        val splash = AppHost.startLauncher()
        assertTrue(splash is SplashActivity)
        assertNotNull(splash.findViewById<Button>(R.id.btn))
        val main = AppHost.followSplash(splash)
        assertTrue(splash.isFinishing)
        assertTrue(main is MainActivity)
        assertEquals("https://game.valtano.local/game/index.html",
            shadowOf(main.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun buttonRunsTheBatchWithoutHoldingTheScreen() {
        ShadowLog.clear()
        val splash = AppHost.startLauncher()
        val clicked = System.currentTimeMillis()
        splash.findViewById<Button>(R.id.btn).performClick()
        // The click must return within a second, so the batch cannot be running on the main
        // thread.
        assertTrue(System.currentTimeMillis() - clicked < 1000)
        // Polls for up to 60 s until the batch's completion message appears in the log.
        while (ShadowLog.getLogs().none { it.msg == "批量任务执行完毕" } && System.currentTimeMillis() - clicked < 60_000) {
            Thread.sleep(50)
        }
        val logs = ShadowLog.getLogs().map { it.msg }
        val started = logs.count { it.startsWith("data = ") }
        // A task counts as ended when it logs a numbered completion message or a "run task failed"
        // warning.
        val ended = logs.count { it.matches(Regex("任务\\d执行完毕")) || it.startsWith("run task failed") }
        assertTrue(started >= 6)
        // Every "data = " start line must have a matching end or failure line.
        assertEquals(started, ended)
        assertEquals("批量任务执行完毕", ShadowLog.getLogsForTag("test").last().msg)
        // Lets the splash finish and opens the activity it starts before the test ends.
        AppHost.followSplash(splash)
    }
}
