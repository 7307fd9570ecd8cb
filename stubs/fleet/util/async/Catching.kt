// Stand-in for the host editor's utilities.
package fleet.util.async

suspend fun <T> catching(body: suspend () -> T): Result<T> = runCatching { body() }
