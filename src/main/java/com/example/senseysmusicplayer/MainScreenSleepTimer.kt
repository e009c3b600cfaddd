/*
 * Counts the sleep timer down by 1000 ms each second while it is positive. A start of 2500 ends at
 * -500.
 */
package com.example.senseysmusicplayer

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun runSleepTimer(sleepTimerMillis: MutableLongState) {
    while (sleepTimerMillis.longValue > 0) {
        delay(1000)
        sleepTimerMillis.longValue -= 1000
    }
}
