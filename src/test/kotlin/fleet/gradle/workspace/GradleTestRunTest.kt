/*
 * Tests of the Gradle test-run pipeline. They cover a real test run filling the tree,
 * GradleLogParser splitting console text from <ijLog> markers, and toGradleTest decoding each
 * event kind. They also cover GradleTestOutputProcessor skipping Gradle's own suites across blobs,
 * and processGradleTestEvents replacing nodes when a tree is filled twice. The helpers build event
 * strings in the XML form fed to the parser, with bodies encoded as base64.
 */
package fleet.gradle.workspace

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestStatus
import fleet.gradle.protocol.GradleRunTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import host.Editor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Base64

class GradleTestRunTest {
  private val sample = Editor.localAddress("sample")

  /**
   * Messages, traces, expected and actual values, and output all travel base64-encoded in CDATA.
   * The fixtures are therefore encoded the same way, as UTF-8 bytes.
   */
  private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

  /**
   * Puts an <ijLogEol/> marker between the parts of the event. The body goes inside the test
   * element, after its descriptor.
   */
  private fun event(type: String, id: String, parentId: String, name: String, className: String, body: String = "") =
    "<event type='$type'><ijLogEol/>  <test id='$id' parentId='$parentId'><ijLogEol/>" +
    "<descriptor name='$name' className='$className' />$body</test><ijLogEol/></event>"

  /**
   * Builds a class suite under parent 1.1 and its adds test under that suite, with the given ids.
   * Calling it with different ids lets the same tree be filled twice.
   */
  private fun classAndTest(classId: String, testId: String) = listOf(
    event("beforeSuite", classId, "1.1", "demo.CalcTest", "demo.CalcTest"),
    event("beforeTest", testId, classId, "adds", "demo.CalcTest"),
  )

  @Test
  fun `test run fills the tree and keeps the markers out of the console`() = runBlocking {
    val run = Editor.runGradle(sample, listOf("test"))
    // The run exits with 1 because the sample's fails test fails.
    assertEquals(1, run.exitCode)
    // No part of any marker may reach the console.
    assertTrue(":test" in run.console && "ijLog" !in run.console)
    val tree = run.tree!!
    val nodes = tree.nodes.values.associateBy { it.name }
    // Only three nodes appear, so Gradle's own run and executor suites are not shown. The list
    // also fixes the order in which the nodes were added.
    assertEquals(listOf("demo.CalcTest", "adds", "fails"), nodes.keys.toList())
    // The class suite fails because one of its tests fails.
    assertEquals(TestStatus.Failed, nodes.getValue("demo.CalcTest").status)
    assertEquals(TestStatus.Passed, nodes.getValue("adds").status)
    // The output holds only what adds printed, including println's trailing newline.
    assertEquals("adding\n", nodes.getValue("adds").output.toString())
    assertEquals(TestStatus.Failed, nodes.getValue("fails").status)
    // The message is the assertion's text for expected 4 and actual 3.
    assertEquals("expected:<4> but was:<3>", nodes.getValue("fails").message)
    assertTrue(tree.reportLocation!!.endsWith("build/reports/tests/test/index.html"))
  }

  @Test
  fun `parser holds back split markers and log bodies, and passes text through`() {
    val parser = GradleLogParser()
    val report = "<event type='reportLocation' testReport='/r.html' />"
    // The markers are split inside the opening tag, inside the report event and inside the closing
    // tag. The newline right after each closing tag is dropped. The final < is held back, since it
    // could start a marker.
    val outputs = listOf("before\n<i", "jLo", "g>" + report.take(20), report.drop(20) + "</ij", "Log>\nbetween\n<ijLog>$report</ijLog>\nafter<")
      .map(parser::processChunk)
    // Two report events come out, one for each marker once its closing tag arrives.
    assertEquals(List(2) { GradleTestReportLocation("/r.html") }, outputs.flatMap { it.events })
    assertEquals("before\nbetween\nafter", outputs.joinToString("") { it.normalOutput })
    // The held-back < comes out once the next chunk shows that no marker follows.
    assertEquals("<x", parser.processChunk("x").normalOutput)

    // A fresh parser is used, so nothing held back by the one above carries over.
    val eol = GradleLogParser()
    // An <ijLogEol/> outside a marker is removed together with the newline after it.
    assertEquals("text rest", eol.processChunk("text <ijLogEol/>\nrest").normalOutput)
    // The previous chunk ended mid-line with rest, and this marker then comes out unchanged as
    // normal text.
    assertEquals("<ijLog>$report</ijLog>", eol.processChunk("<ijLog>$report</ijLog>").normalOutput)
  }

  @Test
  fun `toGradleTest reads every kind the init script writes`() {
    // The expected descriptor has id 1.3, parent 1.2, test name and class. copy gives the suite
    // case its own ids.
    val test = GradleTestDescriptor("1.3", "1.2", "adds", "demo.CalcTest")
    assertEquals(GradleTestStarted(test.copy(id = "1.2", parentId = "1.1"), suite = true),
                 event("beforeSuite", "1.2", "1.1", "adds", "demo.CalcTest").toGradleTest())
    assertEquals(GradleTestStarted(test, suite = false), event("beforeTest", "1.3", "1.2", "adds", "demo.CalcTest").toGradleTest())
    // The failure result carries its message, trace, expected and actual values as base64 CDATA,
    // and all four come back decoded. The times and failureType are not part of the compared
    // result.
    val failure = "<result resultType='FAILURE' startTime='1' endTime='2'><errorMsg><![CDATA[${base64("no")}]]></errorMsg>" +
                  "<stackTrace><![CDATA[${base64("at X")}]]></stackTrace><failureType>comparison</failureType>" +
                  "<expected><![CDATA[${base64("4")}]]></expected><actual><![CDATA[${base64("3")}]]></actual></result>"
    assertEquals(GradleTestFinished(test, suite = false, GradleTestResult("FAILURE", "no", "at X", "4", "3")),
                 event("afterTest", "1.3", "1.2", "adds", "demo.CalcTest", failure).toGradleTest())
    // A SKIPPED result without bodies gives null for all four texts.
    assertEquals(GradleTestFinished(test, suite = true, GradleTestResult("SKIPPED", null, null, null, null)),
                 event("afterSuite", "1.3", "1.2", "adds", "demo.CalcTest", "<result resultType='SKIPPED' />").toGradleTest())
    // The destination is kept as given, and the output decodes back to é, so it round-trips as
    // UTF-8.
    assertEquals(GradleTestOutput(test, "StdErr", "é\n"),
                 event("onOutput", "1.3", "1.2", "adds", "demo.CalcTest", "<event destination='StdErr'><![CDATA[${base64("é\n")}]]></event>").toGradleTest())
    // A report event has no test element and maps to its testReport path.
    assertEquals(GradleTestReportLocation("/r.html"), "<event type='reportLocation' testReport='/r.html' />".toGradleTest())
  }

  @Test
  fun `Gradle's own suites are skipped, across blobs, down to the nearest shown ancestor`() = runBlocking {
    val processor = GradleTestOutputProcessor(0)
    val tree = Editor.testTree(GradleRunTask.LEGACY_TYPE)
    val output = Channel<Blob>(Channel.UNLIMITED)
    // prepareState builds the per-run state that every handleBlob call below receives.
    val state = processor.prepareState(RunTask(GradleRunTask.LEGACY_TYPE, sample, GradleRunTask()), tree, output)
    // The first two events are Gradle's run and executor suites, both with empty class names. They
    // are followed by class suite 1.2 under executor 1.1 and test 1.3 under the class.
    val events = listOf(event("beforeSuite", ":test", "", "Gradle Test Run :test", ""),
                        event("beforeSuite", "1.1", ":test", "Gradle Test Executor 1", "")) + classAndTest("1.2", "1.3")
    // Each event goes into its own blob, so the links for skipped suites must last in the state
    // across calls.
    events.forEach { processor.handleBlob(Blob("<ijLog>$it</ijLog>\n".toByteArray()), state, tree, output) }
    // Only the class and the test become nodes. Traced: the class parent 1.1 is skipped, and its
    // parent :test is skipped too, so the class ends up under the empty root id. The test stays
    // under the class.
    assertEquals(listOf(LocalTestId(""), LocalTestId("1.2")), tree.nodes.values.map { it.parent })
  }

  @Test
  fun `a second run into the same tree replaces its nodes`() {
    val tree = Editor.testTree(GradleRunTask.LEGACY_TYPE)
    // This map of skipped ids is shared by both calls.
    val skipped = HashMap<LocalTestId, LocalTestId>()
    processGradleTestEvents(tree, classAndTest("1.2", "1.3").map { it.toGradleTest() }, skipped)
    processGradleTestEvents(tree, classAndTest("2.2", "2.3").map { it.toGradleTest() }, skipped)
    // Only the second fill's ids remain. The tree's replacer matches nodes by payload, so the
    // first fill's suite and test are removed rather than kept beside the new ones.
    assertEquals(listOf(LocalTestId("2.2"), LocalTestId("2.3")), tree.nodes.keys.toList())
  }
}
