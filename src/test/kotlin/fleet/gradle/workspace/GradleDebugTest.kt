/*
 * Debug-mode tests that run the sample's test task through the run-task launcher and through the
 * v2 launcher. Both runs go through one shared assertion, which checks that the debugger attached
 * to the port the JVM printed.
 */
package fleet.gradle.workspace

import host.Editor
import host.HostRun
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(300)
class GradleDebugTest {
  private val sample = Editor.localAddress("sample")

  private fun assertAttachedOnPrintedPort(run: HostRun) {
    // The port is read from the JVM's listening line. The !! fails the test when no such line is
    // printed or no debugger is present. Exit code 1 is expected because one sample test fails.
    val port = Regex("Listening for transport dt_socket at address: (\\d+)").find(run.console)!!.groupValues[1].toInt()
    assertEquals(listOf(port), run.debugger!!.attachedPorts)
    assertEquals(1, run.exitCode)
  }

  @Test
  fun `debugged run-task test run waits for the debugger, then finishes`() = runBlocking {
    assertAttachedOnPrintedPort(Editor.runGradle(sample, listOf("test"), debug = true))
  }

  @Test
  fun `debugged v2 test launch waits for the debugger, then finishes`() = runBlocking {
    assertAttachedOnPrintedPort(Editor.launchGradle(sample, listOf("test"), debug = true))
  }
}
