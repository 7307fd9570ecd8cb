package fleet.gradle.common.test

/**
 * The payload of a Gradle test node: equal payloads are the same test.
 */
data class GradleTestEventPayload(val className: String, val testName: String)
