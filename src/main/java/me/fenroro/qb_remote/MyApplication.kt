/*
 * Keeps the running Application in a static field once onCreate runs.
 */
package me.fenroro.qb_remote

import android.app.Application

class MyApplication : Application() {
    companion object {
        lateinit var application: MyApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
