/*
 * Runs the same one-second countdown but sets the end value to zero, so a start of 2500 ends at 0
 * instead of -500.
 */
package com.example.senseysmusicplayer

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun runSleepTimerAndReset(sleepTimerMillis: MutableLongState) {
    while (sleepTimerMillis.longValue > 0) {
        delay(1000)
        sleepTimerMillis.longValue -= 1000
    }
    // This step is skipped if the coroutine is cancelled during a delay.
    sleepTimerMillis.longValue = 0L
}
