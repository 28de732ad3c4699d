package com.valtano

import android.app.Application
import com.blankj.utilcode.util.Utils

class ValtaNoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        // utilcode starts itself through its own manifest's provider, which this build does not merge.
        Utils.init(this)
    }

    companion object {
        lateinit var app: ValtaNoApplication
    }
}
