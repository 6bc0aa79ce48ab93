/*
 * Source tag stored in each TrackingData; gps is its only value.
 */
package location

enum class LocationSource {
    gps
}
