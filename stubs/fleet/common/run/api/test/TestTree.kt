// Stand-in for the host editor's test tree, printed as text.
package fleet.common.run.api.test

import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer

data class LocalTestId(val id: String)

enum class TestStatus { Running, Passed, Failed, Ignored }

class TestNode(val parent: LocalTestId, val name: String, val payload: Any?) {
  var status = TestStatus.Running
  var message: String? = null
  val output = StringBuilder()
}

class TestTreeEntity(private val replacer: IdentifierBasedTestNodeReplacer?) {
  val nodes = LinkedHashMap<LocalTestId, TestNode>()
  var reportLocation: String? = null

  /** A node whose payload identifies as an existing node's replaces that node and its children. */
  fun addNode(id: LocalTestId, parent: LocalTestId, name: String, payload: Any?) {
    val identity = replacer?.identify(payload)
    if (identity != null) nodes.filterValues { replacer.identify(it.payload) == identity }.keys.forEach(::remove)
    nodes[id] = TestNode(parent, name, payload)
  }

  private fun remove(id: LocalTestId) {
    nodes.remove(id)
    nodes.filterValues { it.parent == id }.keys.forEach(::remove)
  }

  fun finish(id: LocalTestId, status: TestStatus, message: String?) {
    nodes[id]?.let { it.status = status; it.message = message }
  }

  fun appendOutput(id: LocalTestId, text: String) {
    nodes[id]?.output?.append(text)
  }

  fun render(): String = buildString {
    fun render(parent: LocalTestId?, indent: String) {
      for ((id, node) in nodes.filterValues { if (parent == null) it.parent !in nodes else it.parent == parent }) {
        appendLine("$indent${node.name} [${node.status}] ${node.message ?: ""}".trimEnd())
        node.output.lines().filter { it.isNotEmpty() }.forEach { appendLine("$indent  | $it") }
        render(id, "$indent  ")
      }
    }
    render(null, "")
    reportLocation?.let { appendLine("Report: $it") }
  }
}
