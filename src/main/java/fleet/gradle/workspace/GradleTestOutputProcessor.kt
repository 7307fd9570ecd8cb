/*
 * Turns the raw output of a Gradle test run into test-tree updates. prepareState creates one
 * parser and one skipped-suite map per run. Each handleBlob call lets the parser split its decoded
 * blob into test events, which processGradleTestEvents applies to the tree, and leftover text,
 * which goes to the output channel.
 */
package fleet.gradle.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestStatus
import fleet.common.run.api.test.TestTreeEntity
import fleet.gradle.common.test.GradleTestEventPayload
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import kotlinx.coroutines.channels.Channel

internal data class GradleTestOutputProcessor(override val eid: EID) : AbstractTestOutputProcessor<Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>>> {
    override suspend fun prepareState(
        runTask: RunTask,
        tree: TestTreeEntity,
        outputChannel: Channel<Blob>
    ): Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>> =
        GradleLogParser() to HashMap()

    override suspend fun handleBlob(
        blob: Blob,
        state: Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>>,
        tree: TestTreeEntity,
        outputChannel: Channel<Blob>
    ) {
        val (parser, skippedNodesToParents) = state
        val chunk = blob.bytes.decodeToString()
        val (events, strippedLines) = parser.processChunk(chunk)

        processGradleTestEvents(tree, events, skippedNodesToParents)
        // A chunk the parser left unchanged is forwarded as the original blob. Otherwise only
        // non-empty leftover text is sent, so a chunk made up only of event lines forwards
        // nothing.
        if (chunk != strippedLines) {
            if (strippedLines.isNotEmpty()) {
                outputChannel.send(Blob(strippedLines.encodeToByteArray()))
            }
        }
        else outputChannel.send(blob)
    }

    companion object : EntityType<GradleTestOutputProcessor>(GradleTestOutputProcessor::class, ::GradleTestOutputProcessor, AbstractTestOutputProcessor)
}

/**
 * Applies test events to the tree. Gradle's own suites, those with an empty class name, are not
 * shown: each maps to its nearest shown ancestor in skippedNodesToParents, so that their children
 * hang there; the tree's root takes the place of a missing ancestor.
 */
fun processGradleTestEvents(tree: TestTreeEntity, events: List<GradleTestEvent>, skippedNodesToParents: HashMap<LocalTestId, LocalTestId>) {
    fun shown(id: String) = LocalTestId(id).let { skippedNodesToParents[it] ?: it }
    for (event in events) {
        // Any result type other than SUCCESS or SKIPPED, FAILURE included, finishes the node as
        // Failed; output from a skipped suite goes to its shown ancestor.
        when (event) {
            is GradleTestStarted -> with(event.test) {
                // shown(parentId) already resolves to a shown node, so a chain of skipped suites
                // collapses in one lookup: with suite 2 skipped under skipped suite 1, 2 maps to
                // the same node as 1. Tests with an empty class name are still added.
                if (event.suite && className.isEmpty()) skippedNodesToParents[LocalTestId(id)] = shown(parentId)
                else tree.addNode(LocalTestId(id), shown(parentId), name, GradleTestEventPayload(className, name))
            }
            is GradleTestFinished -> tree.finish(LocalTestId(event.test.id), when (event.result.resultType) {
                "SUCCESS" -> TestStatus.Passed
                "SKIPPED" -> TestStatus.Ignored
                else -> TestStatus.Failed
            }, event.result.errorMessage)
            is GradleTestOutput -> tree.appendOutput(shown(event.test.id), event.text)
            is GradleTestReportLocation -> tree.reportLocation = event.path
        }
    }
}
