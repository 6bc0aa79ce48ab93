/*
 * Wraps a lambda as a Baidu location listener, passing each received BDLocation to it unchanged.
 */
package location

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation

class LocationUpdateListener(
    private val onLocationUpdate: (BDLocation) -> Unit
) : BDAbstractLocationListener() {
    override fun onReceiveLocation(location: BDLocation) {
        onLocationUpdate(location)
    }
}
