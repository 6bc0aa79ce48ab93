/*
 * Shows a Start and a Stop button above a text view, built in code, and asks for fine location
 * access on creation. Start launches TrackingService as a foreground service, with a
 * TrackingOptions and a ResultReceiver in the intent. The service sends TrackingData back through
 * that receiver, and the activity writes latitude, longitude and relative altitude into the text
 * view. Stop sends the same service a STOP_TRACKING intent.
 */
package com.tordavik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var trackingText: TextView

    /**
     * Its handler is bound to the main looper, so results arrive on the UI thread, where
     * trackingText may be changed; a bundle without TrackingData is ignored.
     */
    private val trackingDataReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            val trackingData =
                resultData?.getParcelable<TrackingData>(TrackingService.TRACKING_DATA) ?: return
            trackingText.text = "Latitude: ${trackingData.locationData.latitude}, " +
                "Longitude: ${trackingData.locationData.longitude}, " +
                "Altitude: ${trackingData.relativeAltitudeData.relativeAltitude}m"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)

        trackingText = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                text = "Start"
                setOnClickListener {
                    startForegroundService(
                        trackingIntent(TrackingService.START_TRACKING)
                            .putExtra(TrackingService.TRACKING_OPTIONS, TrackingOptions(0.0))
                            .putExtra(TrackingService.TRACKING_DATA_RECEIVER, trackingDataReceiver)
                    )
                }
            })
            addView(Button(context).apply {
                text = "Stop"
                setOnClickListener { startService(trackingIntent(TrackingService.STOP_TRACKING)) }
            })
            addView(trackingText)
        })
    }

    private fun trackingIntent(action: String) =
        Intent(this, TrackingService::class.java).setAction(action)
}
