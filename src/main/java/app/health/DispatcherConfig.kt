/*
 * Each invoke makes a new view of Dispatchers.IO that shares its threads, and limitedParallelism
 * throws IllegalArgumentException unless parallelism is at least 1.
 */
package app.health

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Initializer of [HealthConnectBridge.dispatcher]: a dispatcher running at most [parallelism] tasks at once. */
internal class DispatcherConfig(private val parallelism: Int) : () -> CoroutineDispatcher {
    override fun invoke(): CoroutineDispatcher {
        return Dispatchers.IO.limitedParallelism(parallelism)
    }
}
