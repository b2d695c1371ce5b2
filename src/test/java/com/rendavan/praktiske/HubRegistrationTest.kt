/*
 * Checks the push registration that runs on a background thread each time the Application starts.
 * The current token is read from FirebaseInstanceId's preferences, the stored values from
 * PersistenceManager, and the thread's outcome from messages logged under the
 * EncyclopediaAppContext tag, which are what the tests wait on. A new registration happens on the
 * first start or after the token changed; otherwise the stored registration id is kept.
 */
package com.rendavan.praktiske

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import com.rendavan.praktiske.database.PersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HubRegistrationTest {

    private val persistence get() = PersistenceManager.instance

    private val token get() = app.getSharedPreferences(FirebaseInstanceId.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(FirebaseInstanceId.TOKEN_KEY, null)

    /**
     * Counts log messages of the app's tag that begin with the given text, so a restart can wait
     * for one more than before.
     */
    private fun logged(start: String) = ShadowLog.getLogsForTag("EncyclopediaAppContext").count { it.msg.startsWith(start) }

    // Starts the app again and waits until its registration thread has ended as told.
    private fun restart(ending: String, finished: () -> Boolean = { true }) {
        // Counting first matters, as the same message may already be logged from an earlier start.
        val before = logged(ending)
        app.onCreate()
        waitFor { logged(ending) > before && finished() }
    }

    @Test
    fun theFirstStartRegistersAndLaterStartsWithTheSameTokenDoNot() {
        // The first registration runs on its own at startup; it is done once a token has been
        // stored.
        waitFor { persistence.getFCMToken() != "" }
        val registrationId = persistence.getRegistrationId()
        assertEquals(token, persistence.getFCMToken())

        restart("FCM Registration success: Previously Registered")
        assertEquals(registrationId, persistence.getRegistrationId())
        // Over both starts only one new registration was attempted.
        assertEquals(1, logged("Attempting a new registration"))
    }

    @Test
    fun aChangedTokenRegistersAgainAndAFailedRegistrationKeepsTheStoredValues() {
        waitFor { persistence.getFCMToken() != "" }
        val first = persistence.getRegistrationId()
        // A stored token that differs from the current one makes the next start register again.
        persistence.storeFCMToken("an earlier token")
        // Waiting also for the stored token to match ensures the new values are written before
        // they are read.
        restart("New NH Registration Successfully") { persistence.getFCMToken() == token }
        val second = persistence.getRegistrationId()
        assertNotEquals(first, second)
        assertEquals(token, persistence.getFCMToken())

        // An empty token makes the next registration fail.
        app.getSharedPreferences(FirebaseInstanceId.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(FirebaseInstanceId.TOKEN_KEY, "").commit()
        restart("Failed to complete registration")
        // On failure both stored values stay as they were.
        assertEquals(second, persistence.getRegistrationId())
        assertNotEquals("", persistence.getFCMToken())
    }
}
