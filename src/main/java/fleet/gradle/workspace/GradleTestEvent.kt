package fleet.gradle.workspace

import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Sealed, so every kind of test event is declared in this package.
 */
sealed class GradleTestEvent

/**
 * A test or suite as the init script describes it; the parent id of the topmost suite is empty.
 */
data class GradleTestDescriptor(val id: String, val parentId: String, val name: String, val className: String)

/**
 * A test's outcome: result type SUCCESS, FAILURE or SKIPPED, and the failure's details.
 */
data class GradleTestResult(val resultType: String, val errorMessage: String?, val stackTrace: String?, val expected: String?, val actual: String?)

/** beforeSuite or beforeTest. */
data class GradleTestStarted(val test: GradleTestDescriptor, val suite: Boolean) : GradleTestEvent()

/** afterSuite or afterTest. */
data class GradleTestFinished(val test: GradleTestDescriptor, val suite: Boolean, val result: GradleTestResult) : GradleTestEvent()

/** onOutput: text that a test wrote to StdOut or StdErr. */
data class GradleTestOutput(val test: GradleTestDescriptor, val destination: String, val text: String) : GradleTestEvent()

/** reportLocation: the HTML report of the test task. */
data class GradleTestReportLocation(val path: String) : GradleTestEvent()

/**
 * Parses one log body written by the init script: an `<event>` element whose line breaks were
 * written as `<ijLogEol/>`, its texts base64-encoded in CDATA sections.
 */
fun String.toGradleTest(): GradleTestEvent {
  val event = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(InputSource(StringReader(replace("<ijLogEol/>", "\n")))).documentElement
  val type = event.getAttribute("type")
  if (type == "reportLocation") return GradleTestReportLocation(event.getAttribute("testReport"))
  val test = event.child("test")!!
  val descriptor = event.child("descriptor")!!
  val gradleTest = GradleTestDescriptor(test.getAttribute("id"), test.getAttribute("parentId"),
                                        descriptor.getAttribute("name"), descriptor.getAttribute("className"))
  return when (type) {
    "beforeSuite", "beforeTest" -> GradleTestStarted(gradleTest, type == "beforeSuite")
    "afterSuite", "afterTest" -> event.child("result")!!.let {
      GradleTestFinished(gradleTest, type == "afterSuite",
                         GradleTestResult(it.getAttribute("resultType"), it.decoded("errorMsg"), it.decoded("stackTrace"),
                                          it.decoded("expected"), it.decoded("actual")))
    }
    "onOutput" -> GradleTestOutput(gradleTest, test.child("event")!!.getAttribute("destination"), test.decoded("event")!!)
    else -> error("Unknown Gradle test event type: $type")
  }
}

private fun Element.child(name: String): Element? = getElementsByTagName(name).item(0) as Element?

private fun Element.decoded(name: String): String? = child(name)?.textContent?.let { Base64.getDecoder().decode(it.trim()).decodeToString() }
