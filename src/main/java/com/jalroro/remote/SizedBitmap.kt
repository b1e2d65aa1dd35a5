package com.jalroro.remote

import android.graphics.Bitmap

/** A bitmap paired with its size in dp. */
private class SizedBitmap(val bitmap: Bitmap, val dpWidth: Float, val dpHeight: Float)
