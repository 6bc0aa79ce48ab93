/*
 * Runs a foreground tracking session that starts and stops on START_TRACKING and STOP_TRACKING
 * intents. A Baidu LocationClient requests fixes every 500 ms. Each fix at least distanceFilter
 * metres from the last kept fix is paired with the latest barometric relative altitude, sent as
 * TrackingData to the ResultReceiver from the start intent, and shown in the ongoing notification.
 * The pressure listener writes lastRelativeAltitudeData and the location listener reads it.
 * Stopping clears the cached fix, the altitude and the baseline, so the next session starts fresh.
 */
package com.tordavik

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver

import androidx.core.app.NotificationCompat

import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

import location.LocationSource
import location.LocationUpdateListener

class TrackingService : Service(), SensorEventListener {
    companion object {
        const val START_TRACKING = "start_tracking"
        const val STOP_TRACKING = "stop_tracking"
        const val TRACKING_DATA_RECEIVER = "tracking_data_receiver"
        const val TRACKING_OPTIONS = "tracking_options"
        const val TRACKING_DATA = "tracking_data"
        private const val TRACKING_FOREGROUND_ID = 1
        private const val TRACKING_NOTIFICATION_CHANNEL_ID = "location_tracking"
        private const val TRACKING_NOTIFICATION_CHANNEL_NAME = "Location Tracking"
    }

    private var locationStreamClient: LocationClient? = null
    private var notificationManager: NotificationManager? = null
    private var sensorManager: SensorManager? = null
    private var trackingDataReceiver: ResultReceiver? = null

    private var lastLocationData: LocationData? = null
    private var lastRelativeAltitudeData: RelativeAltitudeData? = null
    private var initialAltitude: Float? = null
    /**
     * Distance in metres. At 0, every fix is forwarded, because a distance is never below 0.
     */
    private var distanceFilter: Float = 0f

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Only the two known actions do anything; any other action, or a null intent, just returns.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START_TRACKING -> {
                initLocationStreamClient()
                trackingDataReceiver =
                    intent.getParcelableExtra(TRACKING_DATA_RECEIVER)

                // The options extra is required: without it, the !! throws before foreground mode
                // or tracking starts.
                val trackingOptions = intent.getParcelableExtra<TrackingOptions>(
                    TRACKING_OPTIONS
                )!!
                this.distanceFilter = trackingOptions.distanceFilter.toFloat()

                // Foreground mode comes first so that notificationManager is set before any fix
                // can call updateNotification.
                this.startForegroundTracking()
                this.startLocationTracking()
                this.startRelativeAltitudeTracking()
            }

            STOP_TRACKING -> {
                // The client is stopped but kept. A later START_TRACKING reuses it, along with its
                // listener, through the early return in initLocationStreamClient.
                locationStreamClient?.stop()
                sensorManager?.unregisterListener(this)
                stopForeground(true)
                stopSelfResult(startId)
                // Clearing these means the next session always forwards its first fix and takes a
                // new altitude baseline.
                lastLocationData = null
                lastRelativeAltitudeData = null
                initialAltitude = null
            }
        }
        return START_NOT_STICKY
    }

    private fun initLocationStreamClient() {
        // Repeated starts reuse one client, so only one location listener is ever registered.
        if (locationStreamClient != null) return

        locationStreamClient = LocationClient(baseContext)
        val builder = LocationClientOption()
        builder.setCoorType("gcj02")
        builder.setScanSpan(500)
        builder.setIsNeedAddress(false)
        builder.setNeedNewVersionRgc(false)
        builder.setLocationNotify(true)
        builder.setIgnoreKillProcess(true)
        builder.setLocationMode(
            LocationClientOption.LocationMode.Hight_Accuracy
        )
        locationStreamClient?.setLocOption(builder)

        locationStreamClient?.registerLocationListener(
            LocationUpdateListener { location ->
                val locationData = LocationData.fromBDLocation(location)
                // A fix less than distanceFilter metres from the last sent one is dropped.
                val moved = FloatArray(1)
                // Distance is measured from the last forwarded fix, not the last received one. For
                // example, with a 10 m filter, fixes 6 m and then 12 m from the kept fix: the
                // first is dropped and the second is sent and kept.
                lastLocationData?.run {
                    Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, moved)
                    if (moved[0] < distanceFilter) return@LocationUpdateListener
                }
                lastLocationData = locationData

                // Until the barometer has produced a reading, the relative altitude is reported as
                // 0.0.
                val relativeAltitudeData = lastRelativeAltitudeData
                    ?: RelativeAltitudeData.fromRelativeAltitude(0.0)

                val trackingData = TrackingData(
                    locationData = locationData,
                    relativeAltitudeData = relativeAltitudeData,
                    locationSource = LocationSource.gps
                )

                sendTrackingData(trackingData)
            }
        )
    }

    private fun sendTrackingData(trackingData: TrackingData) {
        val bundle = Bundle().apply {
            putParcelable(TRACKING_DATA, trackingData)
        }

        // If the start intent had no receiver, the data goes nowhere, but the notification is
        // still refreshed.
        trackingDataReceiver?.send(Activity.RESULT_OK, bundle)

        updateNotification()
    }

    private fun startForegroundTracking() {
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every start with the same id, so the channel keeps that one id across
        // sessions.
        val notificationChannel = NotificationChannel(
            TRACKING_NOTIFICATION_CHANNEL_ID,
            TRACKING_NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )

        notificationManager?.createNotificationChannel(notificationChannel)

        val notification = buildNotification()
        // The same id is used by updateNotification, so each notify replaces this notification
        // instead of adding a new one.
        startForeground(TRACKING_FOREGROUND_ID, notification)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationTracking() {
        locationStreamClient?.start()
    }

    private fun startRelativeAltitudeTracking() {
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // On a device without a pressure sensor this is null. Then no readings arrive and the
        // reported altitude stays 0.0.
        val pressureSensor =
            sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)

        sensorManager?.registerListener(
            this,
            pressureSensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    private fun updateNotification() {
        val notification = buildNotification()
        // The !! depends on startForegroundTracking having run. Only fixes trigger this call, and
        // fixes start after it.
        notificationManager!!.notify(
            TRACKING_FOREGROUND_ID,
            notification
        )
    }

    private fun buildNotification(): Notification {
        // Before the first fix, latitude and longitude show 0. Before the first pressure reading,
        // the altitude text shows null.
        val locationString =
            "in progress... Latitude: ${lastLocationData?.latitude ?: 0}. " +
                "Longitude: ${lastLocationData?.longitude ?: 0}. " +
                "Altitude: ${lastRelativeAltitudeData?.relativeAltitude}m"
        // Tapping the notification opens the app's launcher activity, found through
        // getLaunchIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            getLaunchIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, TRACKING_NOTIFICATION_CHANNEL_ID)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentTitle(TRACKING_NOTIFICATION_CHANNEL_NAME)
            .setStyle(NotificationCompat.BigTextStyle().bigText(locationString))
            .setContentText(locationString)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
    }

    private fun getLaunchIntent(context: Context): Intent? {
        val packageName: String = context.packageName
        val packageManager: PackageManager = context.packageManager
        return packageManager.getLaunchIntentForPackage(packageName)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        // Pressure is ignored until a fix has been kept, so the altitude baseline is taken only
        // after tracking produced its first location.
        if (lastLocationData == null) return
        val currentPressure = event.values[0]
        // Altitude from standard sea-level pressure, relative to the first reading
        val altitude =
            SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, currentPressure)
        if (this.initialAltitude == null) {
            this.initialAltitude = altitude
        }
        val relativeAltitude =
            altitude - (this.initialAltitude ?: 0f)

        lastRelativeAltitudeData =
            RelativeAltitudeData.fromRelativeAltitude(relativeAltitude.toDouble())
    }

    /**
     * Accuracy changes are ignored, and readings are used whatever their accuracy.
     */
    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int
    ) {
    }
}
