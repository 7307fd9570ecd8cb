package fleet.gradle.workspace

/**
 * Sealed, so every kind of test event is declared in this package.
 */
sealed class GradleTestEvent
