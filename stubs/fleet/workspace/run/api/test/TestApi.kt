// Stand-in for the host editor's test-run API.
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.Mixin
import fleet.common.run.api.test.TestTreeEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunTaskOutputProcessor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.util.concurrent.ConcurrentHashMap

interface AbstractTestOutputProcessor<S> : RunTaskOutputProcessor {
  suspend fun prepareState(runTask: RunTask, tree: TestTreeEntity, outputChannel: Channel<Blob>): S

  suspend fun handleBlob(blob: Blob, state: S, tree: TestTreeEntity, outputChannel: Channel<Blob>)

  suspend fun process(runTask: RunTask, tree: TestTreeEntity, input: ReceiveChannel<Blob>, outputChannel: Channel<Blob>) {
    val state = prepareState(runTask, tree, outputChannel)
    for (blob in input) handleBlob(blob, state, tree, outputChannel)
  }

  companion object : Mixin<AbstractTestOutputProcessor<*>>() {
    val shouldProcessAttr = attr<(RunTask) -> Boolean>()
  }
}

/** Two nodes are the same test when their payloads give equal, non-null identifiers. */
class IdentifierBasedTestNodeReplacer(val identify: (Any?) -> Any?)

val testNodeReplacers = ConcurrentHashMap<String, () -> IdentifierBasedTestNodeReplacer>()

fun ContributionScope.testNodeReplacer(tag: String, replacer: () -> IdentifierBasedTestNodeReplacer) {
  testNodeReplacers[tag] = replacer
}
