/*
 * Pairs a particle id, held as a string, with a farm id.
 */
package com.example.android.model

data class Particle(
    val particle_id: String,
    val farm_id: Int
)
