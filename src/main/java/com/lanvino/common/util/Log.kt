/*
 * Writes each message to Android's log under the tag "Lanvino", at debug, verbose, warning or
 * error level.
 */
package com.lanvino.common.util

object Log {
    private const val TAG = "Lanvino"

    fun d(msg: String) = android.util.Log.d(TAG, msg)
    fun v(msg: String) = android.util.Log.v(TAG, msg)
    fun w(msg: String) = android.util.Log.w(TAG, msg)
    fun e(msg: String) = android.util.Log.e(TAG, msg)
    fun e(msg: String, throwable: Throwable) = android.util.Log.e(TAG, msg, throwable)
}
