// Stand-in for the host editor's utilities.
package fleet.util

fun String.lowercaseLocaleAgnostic() = lowercase()

fun <T> withoutCausality(body: () -> T): T = body()
