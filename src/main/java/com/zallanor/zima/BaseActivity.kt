/*
 * Gives every activity a stopLoading hook that does nothing until a subclass overrides it.
 */
package com.zallanor.zima

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    public open fun stopLoading() {}
}
