/*
 * Stand-in for Anko's support-fragment helpers (org.jetbrains.anko:anko-support-v4), which no
 * registry serves, here on the AndroidX Fragment: the member this app calls.
 */
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.intentFor

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(requireActivity().intentFor<T>(*params))
