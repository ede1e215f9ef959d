/*
 * Declares no members, so implementing it only tags a type.
 */
package com.example.android.model

interface SerializableAnswer
