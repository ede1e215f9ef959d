package com.example.android.activity

import android.widget.ProgressBar
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/*
 * Property reference to MainActivity.progressBar
 */
internal class MainActivityHideProgressBar1(activity: MainActivity) : MutablePropertyReference0(activity) {

    override fun get(): Any? {
        return (receiver as MainActivity).progressBar
    }

    override fun set(value:Any?) {
        (receiver as MainActivity).progressBar = value as ProgressBar
    }
    override val name: String
        get() {
            return "progressBar"
        }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor of the progressBar getter: no arguments, returns
        // android.widget.ProgressBar.
        return "getProgressBar()Landroid/widget/ProgressBar;"
    }
}
