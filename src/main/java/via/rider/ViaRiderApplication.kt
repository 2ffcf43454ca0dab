/*
 * Holds the Application from onCreate on, for code that has no Context; calling getInstance
 * earlier throws.
 */
package via.rider

import android.app.Application

class ViaRiderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: ViaRiderApplication

        @JvmStatic fun getInstance() = instance
    }
}
