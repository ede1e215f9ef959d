package com.example.android.utility

//builds the (gid, geom, type) triple describing an operational geo object

object OperationalGeoObjectTriple: (Int, String?, Int) -> Triple<Int, String?, Int> {

    override fun invoke(gid: Int, geom: String?, type: Int): Triple<Int, String?, Int> {
        return Triple(gid, geom, type)
    }
}
