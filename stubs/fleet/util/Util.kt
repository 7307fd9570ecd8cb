// Stand-in for the host editor's utilities.
package fleet.util

fun String.lowercaseLocaleAgnostic() = lowercase()

/** Causality tracking does not exist here: runs [body] as it is. */
fun <T> withoutCausality(body: () -> T): T = body()
