/*
 * Holds shared constants: codes that match activity and permission results to their requests, and
 * the one-minute window, in milliseconds, used when comparing location fixes.
 */
package com.zallanor.zima

class Constants {
    companion object {
        const val LOCATION_VALID_TIME = 1000 * 60
        const val SCAN_QRCODE_ACTIVITY_REQUEST_CODE = 123
        const val FILE_CHOOSER_ACTIVITY_REQUEST_CODE = 124

        const val CAMERA_PERMISSION_REQUEST_CODE = 88
        const val LOCATION_PERMISSION_REQUEST_CODE = 99
        const val BLUETOOTH_LOCATION_PERMISSION_REQUEST_CODE = 98
    }
}
