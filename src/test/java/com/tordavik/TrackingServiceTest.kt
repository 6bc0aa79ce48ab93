/*
 * Drives TrackingService under Robolectric with shadow location and sensor managers. Each test
 * begins with a service already created and started once, with a 5.0 distance filter and a
 * receiver that collects every TrackingData. Helpers feed pressure readings and GPS fixes. The
 * tests check the foreground notification, which fixes pass the filter, and how the altitude
 * baseline is set and cleared by stop.
 */
package com.tordavik

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import java.time.Duration
import location.LocationSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Registered before the service is created so that the service has a pressure sensor to listen
     * to.
     */
    private val pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE).also { sensors.addSensor(it) }
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val received = mutableListOf<TrackingData>()
    /**
     * With a null handler, results are delivered on the sending thread.
     */
    private val receiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            assertEquals(Activity.RESULT_OK, resultCode)
            received += resultData.getParcelable<TrackingData>(TrackingService.TRACKING_DATA)!!
        }
    }
    private val start = Intent(TrackingService.START_TRACKING)
        .putExtra(TrackingService.TRACKING_OPTIONS, TrackingOptions(5.0))
        .putExtra(TrackingService.TRACKING_DATA_RECEIVER, receiver)
    private val controller = Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)
    private val service = controller.get()

    private fun altitudes() = received.map { it.relativeAltitudeData.relativeAltitude }

    private fun text(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEXT)

    private fun pressure(hectopascals: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(pressureSensor).setValues(floatArrayOf(hectopascals)).build()
    )

    /**
     * Stamps the fix with the current elapsed realtime, then advances the main looper by one
     * second so queued callbacks run before the next step.
     */
    private fun fix(latitude: Double = 31.5) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 121.25
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun startShowsNotificationAndListensToGpsAndPressure() {
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("location_tracking", notification.channelId)
        assertEquals("Location Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("in progress... Latitude: 0. Longitude: 0. Altitude: nullm", text(notification))
        assertEquals(500L, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        assertTrue(sensors.hasListener(service, pressureSensor))
        assertThrows(NullPointerException::class.java) {
            controller.withIntent(Intent(TrackingService.START_TRACKING)).startCommand(0, 2)
        }
    }

    @Test
    fun notificationOpensMainActivity() {
        val contentIntent = shadowOf(service).lastForegroundNotification.contentIntent
        assertEquals(MainActivity::class.java.name, shadowOf(contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun repeatedStartSendsEachFixOnceToReceiverAndNotification() {
        // Repeats START_TRACKING on the running service; the single entry expected in received
        // shows it adds no second delivery.
        controller.startCommand(0, 2)
        fix()
        // 0.00004 degrees of latitude is about 4.4 m, under the 5.0 filter, so this fix reaches
        // neither the receiver nor notification 1.
        fix(31.50004)
        assertEquals(listOf(TrackingData(LocationData(31.5, 121.25), RelativeAltitudeData(0.0), LocationSource.gps)), received)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("in progress... Latitude: 31.5. Longitude: 121.25. Altitude: nullm", text(notification))
    }

    @Test
    fun pressureBeforeFirstFixIsDroppedAndStopClearsBaseline() {
        // Sent before the first fix, and, as the expected altitudes show, not used as the
        // baseline.
        pressure(900f)
        fix()
        pressure(1000f)
        pressure(990f)
        fix(31.6)
        // 1000 hPa, the first reading after a fix, is the baseline, and 990 is lower, so the
        // altitude is positive; 31.6 is about 11 km from 31.5, so the fix passes the filter.
        val expected = SensorManager.getAltitude(1013.25f, 990f) - SensorManager.getAltitude(1013.25f, 1000f)
        assertEquals(listOf(0.0, expected.toDouble()), altitudes())

        // Stop arrives through onStartCommand with a new start id.
        controller.withIntent(Intent(TrackingService.STOP_TRACKING)).startCommand(0, 2)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        assertFalse(sensors.hasListener(service))
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached)
        assertTrue(shadowOf(service).isStoppedBySelf)

        received.clear()
        controller.withIntent(start).startCommand(0, 3)
        fix()
        pressure(980f)
        fix(31.6)
        // After the restart, 980 hPa becomes a fresh baseline and gives 0.0; a baseline kept at
        // 1000 hPa would have given a nonzero altitude.
        assertEquals(listOf(0.0, 0.0), altitudes())
    }
}
