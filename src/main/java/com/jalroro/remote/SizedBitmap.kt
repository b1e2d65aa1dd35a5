package com.jalroro.remote

import android.graphics.Bitmap

/** A bitmap paired with its size in dp. */
internal class SizedBitmap(val bitmap: Bitmap, val dpWidth: Float, val dpHeight: Float)
