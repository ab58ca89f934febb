/*
 * Holds one UPI order's state, with an optional QR bitmap and message.
 */
package com.normevan

import android.graphics.Bitmap

internal data class NativeUpiOrder(
    val ref: String,
    val plan: String,
    val amount: Int,
    val status: String,
    val activated: Boolean,
    val qr: Bitmap? = null,
    val message: String? = null
)
