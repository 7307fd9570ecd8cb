package fleet.gradle.workspace

import com.jetbrains.rhizomedb.EntityType
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestTreeEntity
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import kotlinx.coroutines.channels.Channel

private data class GradleTestOutputProcessor(val eid: Int) : AbstractTestOutputProcessor<Pair<GradleLogParser, HashMap<LocalTestId, LocalTestId>>> {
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
        // The map is kept across blobs, so skipped test nodes seen in one chunk still resolve to
        // their parents in later chunks.
        val (parser, skippedNodesToParents) = state
        // Each blob is decoded on its own, so a multi-byte character split across blobs decodes
        // incorrectly.
        val chunk = blob.bytes.decodeToString()
        val (events, strippedLines) = parser.processChunk(chunk)

        processGradleTestEvents(tree, events, skippedNodesToParents)
        // When the parser stripped nothing, the original blob is forwarded without re-encoding;
        // when it stripped everything, nothing is sent.
        if (chunk != strippedLines) {
            if (strippedLines.isNotEmpty()) {
                outputChannel.send(Blob(strippedLines.encodeToByteArray()))
            }
        }
        else outputChannel.send(blob)
    }

    companion object : EntityType<GradleTestOutputProcessor>(GradleTestOutputProcessor::class, ::GradleTestOutputProcessor, AbstractTestOutputProcessor)
}
