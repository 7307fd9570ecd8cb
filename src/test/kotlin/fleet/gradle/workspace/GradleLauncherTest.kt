/*
 * Tests of the Gradle launchers on the sample project. The first two tests start real Gradle runs
 * and read each run's exit code and console. The third calls runGradleTask, which turns a
 * GradleRunTask into a script path, an argument list and an environment. Its last argument here is
 * a lambda that only returns those three values, so the result can be checked without starting
 * Gradle.
 */
package fleet.gradle.workspace

import fleet.gradle.protocol.GradleRunTask
import host.Editor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class GradleLauncherTest {
  private val sample = Editor.localAddress("sample")

  @Test
  fun `run-task launcher runs Gradle in the folder, options passed on`() = runBlocking {
    val run = Editor.runGradle(sample, listOf("compileJava", "--info"))
    assertEquals(0, run.exitCode)
    assertTrue(":compileJava" in run.console && "All projects evaluated." in run.console)
    // With debug off, no debug port may be opened. Because compileJava runs no tests, the tree is
    // expected to be null.
    assertTrue("Listening for transport" !in run.console)
    assertNull(run.tree)
  }

  @Test
  fun `v2 CLI launcher runs Gradle and finishes with its exit code`() = runBlocking {
    val run = Editor.launchGradle(sample, listOf("compileJava"))
    assertEquals(0, run.exitCode)
    assertTrue(":compileJava" in run.console)
  }

  @Test
  fun `runGradleTask unquotes tasks, drops empty words, and writes one init script per entry`() = runBlocking {
    // Traced: "\"build\"" loses both quotes, while "\"clean", with only a leading quote, keeps it.
    // The empty task and the empty argument are dropped, so the arguments start build, "clean,
    // --info. Each init-script entry then adds --init-script and a file path.
    val task = GradleRunTask(listOf("\"build\"", "\"clean", ""), listOf("", "--info"), mapOf("debug" to "a", "setup.gradle.kts" to "b"))
    val (script, args, env) = runGradleTask(task, sample, Editor.localAddress("/jdk"), mapOf("JAVA_HOME" to "/old", "X" to "1")) { s, a, e -> Triple(s, a, e) }
    assertEquals(File("sample/gradlew").absolutePath, script)
    assertEquals(listOf("build", "\"clean", "--info", "--init-script"), args.take(4))
    assertEquals("--init-script", args[5])
    // The entry named debug is written to debug.gradle, while setup.gradle.kts keeps its name.
    // Each file holds its map value.
    assertEquals(listOf("debug.gradle" to "a", "setup.gradle.kts" to "b"), listOf(args[4], args[6]).map { File(it).name to File(it).readText() })
    // The given Java home replaces the old JAVA_HOME, and other variables are kept.
    assertEquals(mapOf("JAVA_HOME" to "/jdk", "X" to "1"), env)
  }
}
