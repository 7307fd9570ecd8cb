// The host's stand-in debugger: attaches to each JVM that says it listens for one, resumes it and detaches.
package host

import com.sun.jdi.Bootstrap

class Debugger {
  private var line = ""
  val attachedPorts = mutableListOf<Int>()

  fun watch(text: String) {
    val lines = (line + text).split("\n")
    line = lines.last()
    // The agent listens again once the debugger detached, and says so again: each port is attached once.
    lines.dropLast(1).mapNotNull { listening.find(it)?.groupValues?.get(1)?.toInt() }.filter { it !in attachedPorts }.forEach(::attach)
  }

  private fun attach(port: Int) {
    val connector = Bootstrap.virtualMachineManager().attachingConnectors().first { it.name() == "com.sun.jdi.SocketAttach" }
    val arguments = connector.defaultArguments().apply {
      getValue("hostname").setValue("localhost")
      getValue("port").setValue(port.toString())
    }
    connector.attach(arguments).apply { resume(); dispose() }
    attachedPorts += port
    println("Debugger attached on port $port, resumed the VM and detached")
  }

  private companion object {
    val listening = Regex("Listening for transport dt_socket at address: (\\d+)")
  }
}
