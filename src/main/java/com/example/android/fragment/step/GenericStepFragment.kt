package com.example.android.fragment.step

import androidx.fragment.app.Fragment

/**
 * Base of every step shown in SingleTaskActivity's step container.
 */
open class GenericStepFragment : Fragment()
