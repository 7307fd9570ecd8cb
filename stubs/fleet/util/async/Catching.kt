// Stand-in for the host editor's utilities: a failure as a result, cancellation passed on.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

suspend fun <T> catching(body: suspend () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
