// Stand-in for the host editor's API: file addresses, files, import notifications.
package fleet.api

import com.jetbrains.rhizomedb.*
import fleet.common.topology.Filesystem
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import java.io.File
import java.nio.file.Path

data class ProtocolPath(private val path: String) {
  fun child(name: String) = ProtocolPath("$path/$name")
  fun joinToString() = path
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

private val FileAddress.nioPath get() = Path.of(path.joinToString())

val FileAddress.name get() = nioPath.fileName?.toString() ?: ""

val FileAddress.parent get() = nioPath.parent?.let { FileAddress(hostId, ProtocolPath(it.toString())) }

/** The addresses with no ancestor in this set. */
fun Set<FileAddress>.rootDirectories() = filter { address -> none { it != address && address.nioPath.startsWith(it.nioPath) } }

data class OS(val name: String)

fun OS.isWindows() = name.startsWith("Windows")

fun Filesystem.createFile(path: ProtocolPath, content: ByteArray) = runCatching { File(path.joinToString()).writeBytes(content) }

fun <T> unwrap(result: Result<T>) = result.getOrThrow()

sealed interface EnvironmentOpts {
  class Merge(val environment: Map<String, String>) : EnvironmentOpts
}

fun Int.isSuccess() = this == 0

data class ImportNotification(val projectRootFileAddress: FileAddress, val buildSystemId: String?, val hasPendingChanges: Boolean)

class AutoImportService {
  private val notifications = MutableSharedFlow<ImportNotification?>()

  fun subscribeForImportNotifications() = notifications

  /** Hands the notification to the subscribers, once there is one. */
  suspend fun publish(notification: ImportNotification) {
    notifications.subscriptionCount.first { it > 0 }
    notifications.emit(notification)
  }
}

data class AutoImportApi(override val eid: EID) : Entity {
  val api by apiAttr

  companion object : EntityType<AutoImportApi>(AutoImportApi::class, ::AutoImportApi) {
    val apiAttr = attr<AutoImportService>()
  }
}
