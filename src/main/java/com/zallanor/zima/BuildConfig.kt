/*
 * Compile-time constants for a release, non-debug build: version 1.5.1, code 1.
 */
package com.zallanor.zima

object BuildConfig {
    const val DEBUG = false
    const val APPLICATION_ID = "com.zallanor.zima"
    const val BUILD_TYPE = "release"
    const val VERSION_CODE = 1
    const val VERSION_NAME = "1.5.1"
}
