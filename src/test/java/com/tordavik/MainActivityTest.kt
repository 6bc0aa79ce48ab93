/*
 * Runs MainActivity and TrackingService together under Robolectric. The intent sent by Start is
 * taken from the activity and fed to a hand-built service, and a GPS fix is simulated. The main
 * looper is then drained so the receiver updates the text view, and Stop is checked to send the
 * STOP_TRACKING action.
 */
package com.tordavik

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsEachFixAndStopSendsStop() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Throws unless exactly one view shows the text, so each call doubles as an assertion.
        fun view(text: String) = ArrayList<View>()
            .also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

        view("Start").performClick()
        val start = shadowOf(activity).nextStartedService
        Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.5; longitude = 121.25 })
        // Receiver results are posted to the main looper, so they only run once it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // The first fix reports a relative altitude of 0.0.
        view("Latitude: 31.5, Longitude: 121.25, Altitude: 0.0m")

        view("Stop").performClick()
        assertEquals(TrackingService.STOP_TRACKING, shadowOf(activity).nextStartedService.action)
    }
}
