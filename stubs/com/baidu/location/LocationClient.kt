// Stand-in for the Baidu location SDK, which no registry serves: GPS fixes from Android's LocationManager.
package com.baidu.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class BDLocation(val latitude: Double, val longitude: Double)

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation)
}

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy }

    internal var scanSpan = 0

    /**
     * Baidu's SDK treats a scan span under 1000 ms as a request for one fix only; this stub passes
     * any value, such as 500, on as the GPS update interval.
     */
    fun setScanSpan(scanSpan: Int) {
        this.scanSpan = scanSpan
    }

    fun setCoorType(coorType: String) {}
    fun setIsNeedAddress(isNeedAddress: Boolean) {}
    fun setNeedNewVersionRgc(needNewVersionRgc: Boolean) {}
    fun setLocationNotify(locationNotify: Boolean) {}
    fun setIgnoreKillProcess(ignoreKillProcess: Boolean) {}
    fun setLocationMode(locationMode: LocationMode) {}
}

class LocationClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableListOf<BDAbstractLocationListener>()
    private var option = LocationClientOption()
    private val gpsListener = LocationListener { location ->
        val bdLocation = BDLocation(location.latitude, location.longitude)
        listeners.forEach { it.onReceiveLocation(bdLocation) }
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    @SuppressLint("MissingPermission")
    fun start() {
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, option.scanSpan.toLong(), 0f, gpsListener, Looper.getMainLooper()
        )
    }

    fun stop() {
        locationManager.removeUpdates(gpsListener)
    }
}
