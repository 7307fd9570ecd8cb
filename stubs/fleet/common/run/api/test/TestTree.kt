// Stand-in for the host editor's test tree: nodes with status, message and output, printed as text.
package fleet.common.run.api.test

import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer

data class LocalTestId(val id: String)

enum class TestStatus { Running, Passed, Failed, Ignored }

class TestNode(val id: LocalTestId, val parent: LocalTestId, val name: String, val payload: Any?) {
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
    if (identity != null) nodes.values.filter { replacer.identify(it.payload) == identity }.forEach { remove(it.id) }
    nodes[id] = TestNode(id, parent, name, payload)
  }

  private fun remove(id: LocalTestId) {
    nodes.remove(id)
    nodes.values.filter { it.parent == id }.forEach { remove(it.id) }
  }

  fun finish(id: LocalTestId, status: TestStatus, message: String?) {
    nodes[id]?.let { it.status = status; it.message = message }
  }

  fun appendOutput(id: LocalTestId, text: String) {
    nodes[id]?.output?.append(text)
  }

  fun render(): String = buildString {
    fun render(node: TestNode, indent: String) {
      appendLine("$indent${node.name} [${node.status}]${node.message?.let { " $it" } ?: ""}")
      node.output.lines().filter { it.isNotEmpty() }.forEach { appendLine("$indent  | $it") }
      nodes.values.filter { it.parent == node.id }.forEach { render(it, "$indent  ") }
    }
    nodes.values.filter { it.parent !in nodes }.forEach { render(it, "") }
    reportLocation?.let { appendLine("Report: $it") }
  }
}
