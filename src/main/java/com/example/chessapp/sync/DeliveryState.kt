/*
 * Two delivery states of a change, read from whether any acknowledgement row exists for it.
 */
package com.example.chessapp.sync

/** Whether any peer device has acknowledged a change. */
enum class DeliveryState {
    PENDING,
    DELIVERED
}
