// Stand-in for the app runtime's UTSPromise (served by no registry), settled through a kotlinx CompletableDeferred.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** Carries the value a promise was rejected with to the caller that awaits its deferred. */
class UTSPromiseRejection(val reason: Any?) : Exception(reason?.toString())

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		executor({ deferred.complete(it) }, { deferred.completeExceptionally(UTSPromiseRejection(it)) })
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred
