// Stand-in for the host editor's API: file addresses on a host, files, and import notifications.
package fleet.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.topology.Filesystem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import java.io.File
import java.nio.file.Path

data class ProtocolPath(private val path: String) {
  fun child(name: String) = ProtocolPath(Path.of(path, name).toString())
  fun joinToString(): String = path
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

val FileAddress.name: String get() = Path.of(path.joinToString()).fileName?.toString() ?: ""

val FileAddress.parent: FileAddress? get() = Path.of(path.joinToString()).parent?.let { FileAddress(hostId, ProtocolPath(it.toString())) }

/** The addresses that have no ancestor in this set. */
fun Set<FileAddress>.rootDirectories(): List<FileAddress> = filter { address ->
  none { it != address && it.hostId == address.hostId && Path.of(address.path.joinToString()).startsWith(Path.of(it.path.joinToString())) }
}

data class OS(val name: String)

fun OS.isWindows() = name.startsWith("Windows")

@JvmName("isWindowsOs")
fun isWindows(os: OS) = os.isWindows()

fun Filesystem.createFile(path: ProtocolPath, content: ByteArray): Result<Unit> = runCatching { File(path.joinToString()).writeBytes(content) }

fun <T> unwrap(result: Result<T>): T = result.getOrThrow()

sealed interface EnvironmentOpts {
  class Merge(val environment: Map<String, String>) : EnvironmentOpts
}

fun Int.isSuccess() = this == 0

data class ImportNotification(val projectRootFileAddress: FileAddress, val buildSystemId: String?, val hasPendingChanges: Boolean)

class AutoImportService {
  private val notifications = MutableSharedFlow<ImportNotification?>()

  fun subscribeForImportNotifications(): Flow<ImportNotification?> = notifications

  /** Waits for a subscriber, then hands it the notification. */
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
