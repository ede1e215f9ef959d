/*
 * Same pairing as Particle, but the particle id is an Int.
 */
package com.example.android.model

data class ParticleBMSM(
    val particle_id: Int,
    val farm_id: Int
)
