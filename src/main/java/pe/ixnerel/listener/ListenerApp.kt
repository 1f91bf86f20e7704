/*
 * No manifest merger adds WorkManager's start-up; WorkManager.getInstance initialises it from here.
 */
package pe.ixnerel.listener

import android.app.Application

import androidx.work.Configuration

class ListenerApp : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration() = Configuration.Builder().build()
}
