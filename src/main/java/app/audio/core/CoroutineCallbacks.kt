package app.audio.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Throttled function callback: [destinationFunction] is called at once, and
 * further calls are dropped until [cooldownTime] has passed.
 *
 * @param cooldownTime The time to wait after each call
 * @param coroutineContext The context in which the function is called
 * @param destinationFunction The function to call back
 */
fun createDelayedCallback(cooldownTime: Long, coroutineContext: CoroutineContext, destinationFunction: (Any) -> Unit): (Any) -> Unit {

    // Job of the last call, kept between invocations
    var previousJob: Job? = null

    // The job's lifetime includes the delay, so calls made while destinationFunction runs or
    // during the cooldown are dropped with their argument, not queued.
    return { param ->
        val job = previousJob
        if (job == null || job.isCompleted) {
            previousJob = CoroutineScope(coroutineContext).launch {
                destinationFunction(param)
                delay(cooldownTime)
            }
        }
    }

}
