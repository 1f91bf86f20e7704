/*
 * No manifest merger adds WorkManager's start-up here, so the app hands it its configuration: the
 * first WorkManager.getInstance(context) initialises it from this provider.
 */
package pe.ixnerel.listener

import android.app.Application

import androidx.work.Configuration

class ListenerApp : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration() = Configuration.Builder().build()
}
