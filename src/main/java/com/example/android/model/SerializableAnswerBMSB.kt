package com.example.android.model

/**
 * Declares no members, so implementing it only tags a type.
 */
interface SerializableAnswerBMSB
