package fleet.gradle.protocol

/**
 * A Gradle run: the tasks, then the command-line arguments, and init scripts keyed by script file
 * name.
 */
data class GradleRunTask(
  val tasks: List<String> = emptyList(),
  val args: List<String> = emptyList(),
  val initScripts: Map<String, String> = emptyMap(),
) {
  companion object {
    /**
     * The tests use this as the RunTask type and the test tree type of the run-task launcher.
     */
    const val LEGACY_TYPE = "gradle"
  }
}
