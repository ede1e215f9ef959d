/*
 * Lets any Context reach the shared DbOpenHelper instance as newDatabase.
 */
package com.example.android.utility

import android.content.Context

val Context.newDatabase: DbOpenHelper
    get() = DbOpenHelper.getInstance(this)
