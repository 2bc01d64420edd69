/*
 * Fetches one location fix and passes it as JSON to MainActivity.Instance.update, with a
 * reverse-geocoded address when one is found. getLocation first checks location permissions; if
 * they are missing, it asks for them through EasyPermissions instead of fetching. With permission,
 * the last known GPS and network locations seed the best fix, and updates are requested from
 * whichever of those providers exist and are enabled. The first update is compared with the seed,
 * the listener is unregistered from all providers, and the winner is reported; isBetterLocation
 * settles each comparison.
 */
package com.zallanor.zima

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import java.util.LinkedList
import java.util.Queue

import org.json.JSONArray
import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class LocationService(val context: Context) : LocationListener {
    companion object {
        val callbacks: Queue<String> = LinkedList<String>()
    }

    private var currentBestLocation: Location? = null
    private val locationManager: LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val coder = Geocoder(context)

    fun getLocation() {
        requestPermissions()
    }

    private fun requestPermissions() {
        if (EasyPermissions.hasPermissions(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            getLocationUpdates()
        } else {
            // Precondition: context must be an Activity here, or the cast throws.
            EasyPermissions.requestPermissions(
                context as Activity,
                context.getString(R.string.location_permission_hint),
                Constants.LOCATION_PERMISSION_REQUEST_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }

    private fun getLocationUpdates() {
        // Resetting here stops a fix from an earlier request from beating the new candidates.
        currentBestLocation = null

        // With no best fix yet, any GPS fix is taken; the network fix then replaces it only if
        // isBetterLocation prefers it.
        var location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location != null && isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
        }

        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location != null && isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
        }


        if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)
            && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ) {
            // Asks for updates at least 1000 ms apart with no minimum distance, delivered to this
            // listener.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000,
                0F,
                this
            )
        }

        if (locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)
            && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000,
                0F,
                this
            )
        }
    }

    /**
     * The cached seed can still win, for example a fix under a minute older that is more accurate
     * and came from the other provider.
     */
    override fun onLocationChanged(location: Location) {
        if (isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
        }

        // Unregistering after the first update stops further updates from both providers.
        locationManager.removeUpdates(this);

        if (currentBestLocation != null) {

            val response = JSONObject()

            response.put("longitude", currentBestLocation!!.longitude)
            response.put("latitude", currentBestLocation!!.latitude)

            try {
                // An empty result makes [0] throw, and a geocoder failure throws too; either is
                // caught, and the JSON is sent without an address.
                val address = coder.getFromLocation(
                    currentBestLocation!!.latitude,
                    currentBestLocation!!.longitude,
                    1
                )[0]

                val addressResponse = JSONObject()

                // org.json drops a key whose value is null, so fields the geocoder lacks are left
                // out rather than sent as null.
                addressResponse.put("SubAdministrativeArea", address.subAdminArea)
                addressResponse.put("Street", address.thoroughfare)
                addressResponse.put("SubLocality", address.subLocality)
                addressResponse.put("State", address.adminArea)
                addressResponse.put("ZIP", address.postalCode)
                addressResponse.put("CountryCode", address.countryCode)
                addressResponse.put("Name", address.getAddressLine(0))
                addressResponse.put("Thoroughfare", address.thoroughfare)
                addressResponse.put("SubThoroughfare", address.subThoroughfare)


                var lines = JSONArray()
                // Name repeats this first address line, which is also the only entry of
                // FormattedAddressLines.
                lines.put(address.getAddressLine(0))
                addressResponse.put(
                    "FormattedAddressLines", lines
                )
                addressResponse.put("Country", address.countryName)
                addressResponse.put("City", address.locality)

                response.put("address", addressResponse);
            } catch (ignored : Exception) {
            }

            MainActivity.Instance.update(response)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    // Decides whether a new fix should replace the current one, weighing age, accuracy and provider
    private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            return true;
        }

        // Example with the 60 000 ms window: a fix 90 s newer wins whatever its accuracy, and one
        // 90 s older loses.
        val timeDelta = location.time - currentBestLocation.time

        val isSignificantlyNewer = timeDelta > Constants.LOCATION_VALID_TIME
        val isSignificantlyOlder = timeDelta < -Constants.LOCATION_VALID_TIME
        val isNewer = timeDelta > 0

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Within the window, accuracy in metres decides. A fix 10 s newer with 50 m against 20 m
        // is less accurate, but not by over 200, so it wins only if it comes from the same
        // provider. Equal time and equal accuracy keep the current fix.
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        val isLessAccurate = accuracyDelta > 0f
        val isMoreAccurate = accuracyDelta < 0f
        val isSignificantlyLessAccurate = accuracyDelta > 200f

        val isFromSameProvider = location.provider == currentBestLocation.provider

        return isMoreAccurate || (isNewer && !isLessAccurate) ||
                (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
    }

}
