package com.example.android.fragment
