/*
 * Adds a database property to every Context, fetched through MyDatabaseOpenHelper.getInstance on
 * each read.
 */
package com.example.android.utility

import android.content.Context

val Context.database: MyDatabaseOpenHelper
    get() = MyDatabaseOpenHelper.getInstance(this)
