/*
 * Parcelable values that travel in intent extras and result bundles between MainActivity and
 * TrackingService. TrackingOptions carries the distance filter into the service, and TrackingData
 * carries one fix, its relative altitude and its source back out.
 */
package com.tordavik

import android.os.Parcelable
import com.baidu.location.BDLocation
import kotlinx.parcelize.Parcelize
import location.LocationSource

@Parcelize
data class TrackingData(
    val locationData: LocationData,
    val relativeAltitudeData: RelativeAltitudeData,
    val locationSource: LocationSource
) : Parcelable

@Parcelize
data class LocationData(val latitude: Double, val longitude: Double) : Parcelable {
    companion object {
        fun fromBDLocation(location: BDLocation) = LocationData(location.latitude, location.longitude)
    }
}

@Parcelize
data class RelativeAltitudeData(val relativeAltitude: Double) : Parcelable {
    companion object {
        fun fromRelativeAltitude(relativeAltitude: Double) = RelativeAltitudeData(relativeAltitude)
    }
}

@Parcelize
data class TrackingOptions(val distanceFilter: Double) : Parcelable
