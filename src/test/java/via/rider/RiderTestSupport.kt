/*
 * Shared helpers for the Robolectric tests: startBackend serves the sample data over local HTTP,
 * storeSession writes the session preferences before a screen is built, and waitUntil pumps the
 * main looper while the server thread answers.
 */
package via.rider

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import via.rider.repository.BASE_URL
import via.rider.repository.CITY_ID
import via.rider.repository.PREFERENCES_NAME
import via.rider.repository.USER_ID
import via.rider.stubs.BackendStub

/** The backend stand-in on a free port, serving the sample data. */
fun startBackend() = BackendStub("stubs/backend-data.json", 0)

/** Stores what the login and the config download store in the full app. */
fun storeSession(backend: BackendStub, userId: Long? = 7, vararg flagsOn: String) {
    // USER_ID is removed first so that a null userId leaves no rider from an earlier call; a later
    // put of that key in this editor wins over the removal.
    val editor = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES_NAME, 0).edit()
        .putString(BASE_URL, backend.baseUrl).putLong(CITY_ID, 1).remove(USER_ID)
    if (userId != null) editor.putLong(USER_ID, userId)
    flagsOn.forEach { editor.putBoolean(it, true) }
    editor.commit()
}

/** Runs the main looper until the condition holds, for at most five seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the server thread time between looper passes.
        Thread.sleep(10)
    }
}
