/*
 * Sets up ACRA crash reporting in attachBaseContext, which runs before onCreate, so crashes during
 * app startup are also captured. Reports are built as JSON with BuildConfig fields and sent with
 * HTTP POST to the configured endpoint.
 */
package com.zallanor.zima

import android.app.Application
import android.content.Context
import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.HttpSenderConfigurationBuilder
import org.acra.data.StringFormat
import org.acra.sender.HttpSender

class ZimaApp : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val builder = CoreConfigurationBuilder(this)
            .setBuildConfigClass(BuildConfig::class.java)
            .setReportFormat(StringFormat.JSON)
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder::class.java)
            .setUri("https://crash-reports.example/api/report")
            .setHttpMethod(HttpSender.Method.POST)
            .setEnabled(true)
        ACRA.init(this, builder);
    }

}
