/*
 * Holds one parse result: the test events found and the remaining plain output.
 */
package fleet.gradle.workspace

data class GradleLogParserOutput(val events: List<GradleTestEvent>, val normalOutput: String)
