package com.telronix.desktop

import com.telronix.data.Failures
import com.telronix.data.FolderCopy
import com.telronix.data.FolderCopyIo
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import java.io.File
import java.io.OutputStream
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Copies finished downloads into a folder the user picks, through [FolderCopyIo]
 * over a [DirFolder].
 *
 * A process-wide `object`: the copy runs on its own scope, independent of any window,
 * and the UI observes [state] through its phases (offer → preparing → running → outcome).
 * [cancel] asks a running copy to stop.
 */
object DesktopFolderExport {

  /**
   * Each assignment in this object sets at most one field, so the UI sees a single phase at a
   * time.
   */
  data class State(
    val offer: Offer? = null,
    val preparing: Boolean = false,
    val progress: FolderCopy.Progress? = null,
    val outcome: FolderCopy.Outcome? = null,
  )

  /** A prepared plan plus the folder it targets. */
  class Offer(val dir: File, val plan: FolderCopy.Plan<Item>)

  /** One download to copy: its source, its record, and its size and recency for planning. */
  class Item(
    val source: FolderCopyIo.Source,
    val record: ResumeRecord,
    val sizeBytes: Long,
    val newest: Long,
  )

  /** A download the operator chose: its record, its title, and the file holding its bytes, if any. */
  class Candidate(val record: ResumeRecord, val title: String, val file: File?)

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  // SupervisorJob so one failed copy cannot poison the export.
  private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO + JobFailures.handler("DesktopFolderExport"),
  )

  private val cancel = AtomicBoolean(false)
  private val running = AtomicBoolean(false)

  /** The folder of the last prepared offer; null until one is prepared. */
  @Volatile
  var lastDir: File? = null
    private set

  /**
   * True while preparing, while an offer waits, or while a copy runs; a shown outcome alone does
   * not count.
   */
  val busy: Boolean get() = running.get() || _state.value.offer != null || _state.value.preparing

  /**
   * Plans a copy of [chosen] into [dir] and publishes the offer, or a folder-lost
   * outcome when planning fails.
   */
  suspend fun prepare(dir: File, chosen: List<Candidate>) {
    _state.value = State(preparing = true)
    runCatching { plan(dir, chosen) }
      .onSuccess { _state.value = State(offer = it) }
      .onFailure { e ->
        Logger.w(TAG, "Save to folder could not be prepared", e)
        _state.value = State(
          outcome = FolderCopy.Outcome(
            folder = label(dir),
            copied = 0,
            stop = FolderCopy.Stop.FolderLost,
            notReached = chosen.size,
          ),
        )
      }
  }

  /**
   * Sorts and plans on the IO dispatcher, since it queries the filesystem, and
   * remembers [dir] as [lastDir].
   */
  private suspend fun plan(dir: File, chosen: List<Candidate>): Offer = withContext(Dispatchers.IO) {
    val sorted = FolderCopy.sort(
      chosen = chosen,
      downloaded = { c -> c.file?.isFile == true },
      // A file kept from the Downloads folder has no chat (chat 0) that could forbid saving it.
      allowed = { c -> c.record.chatId == 0L || Td.maySave(c.record.chatId, c.record.messageId) },
    )
    val items = sorted.copy.map { c ->
      val file = c.file!!
      Item(
        source = FolderCopyIo.Source(
          file = file,
          name = c.record.fileName ?: c.title,
          title = c.title,
          tdlibKey = "",
          key = keyOf(c.record),
        ),
        record = c.record,
        sizeBytes = file.length(),
        newest = c.record.updatedAt,
      )
    }
    // Set before FolderCopy.plan runs, so lastDir updates even if that final planning step throws.
    lastDir = dir
    Offer(
      dir = dir,
      plan = FolderCopy.plan(
        items = items,
        folderLabel = label(dir),
        freeBytes = freeBytes(dir),
        sourceForbidden = sorted.forbidden,
        sourceUnfinished = sorted.unfinished,
        sizeOf = { it.sizeBytes },
        newestOf = { it.newest },
      ),
    )
  }

  /** Dismisses a prepared offer without running it. */
  fun dismissOffer() {
    // Ignored while a copy runs, so its progress is not wiped.
    if (!running.get()) _state.value = State()
  }

  /**
   * Starts copying [items] from [offer] in the background and returns at once; true only when no
   * other copy was running.
   */
  fun start(
    settings: SettingsStore,
    offer: Offer,
    items: List<Item>,
    remove: Boolean,
  ): Boolean {
    // Only one copy runs at a time; a second call returns false and leaves the running copy and
    // its state untouched.
    if (!running.compareAndSet(false, true)) return false
    // Reset here so a cancel requested during an earlier run does not stop this one.
    cancel.set(false)
    val plan = offer.plan
    // Published before launch so the UI shows progress at once; bytesTotal is the sum of the sizes
    // taken at planning time.
    _state.value = State(
      progress = FolderCopy.Progress(
        done = 0,
        total = items.size,
        currentTitle = items.firstOrNull()?.source?.title.orEmpty(),
        fraction = 0f,
        bytesDone = 0L,
        bytesTotal = items.sumOf { it.sizeBytes },
      ),
    )
    scope.launch {
      var outcome = runCatching {
        FolderCopyIo.copyAll(
          folder = DirFolder(offer.dir),
          items = items.map { it.source },
          sourceForbidden = plan.forbidden,
          sourceUnfinished = plan.unfinished,
          cancelled = { cancel.get() },
          onProgress = { p -> _state.value = State(progress = p) },
        )
      }.getOrElse { error ->
        Logger.w(TAG, "Save to folder failed", error)
        // Fallback when the copy throws: nothing counts as copied, and the error is attributed to
        // the first item's title, or an empty title when there are none.
        FolderCopy.Outcome(
          folder = label(offer.dir),
          copied = 0,
          skippedForbidden = plan.forbidden,
          skippedNotDownloaded = plan.unfinished,
          failed = listOf(FolderCopy.Failure(
            items.firstOrNull()?.source?.title.orEmpty(),
            Failures.humanise(error),
          )),
        )
      }
      // Items the plan held but this run was not given count as not reached.
      val notReached = plan.items.size - items.size
      // For example, a plan of 5 items started with 3 adds 2 to whatever the copy already reported
      // as not reached.
      if (notReached > 0) outcome = outcome.copy(notReached = outcome.notReached + notReached)
      if (remove) {
        // If two items share a key, the later one's record wins.
        val records = items.associate { it.source.key to it.record }
        outcome = removeSaved(settings, outcome, records)
      }
      _state.value = State(outcome = outcome)
      // Cleared only after the outcome is published, so a new start cannot begin and then have its
      // progress overwritten by this run's outcome.
      running.set(false)
    }
    return true
  }

  /** Requests cancellation of a running copy. */
  fun cancel() {
    cancel.set(true)
  }

  /** Clears a finished outcome once the user has seen it. */
  fun consume() {
    // Ignored while running, so only a finished outcome is cleared.
    if (!running.get() && _state.value.outcome != null) _state.value = State()
  }

  /**
   * The last offer's folder label and its free bytes, read from the live filesystem.
   * Null before any offer or when the free space is unknown.
   */
  fun lastFolderFree(): Pair<String, Long>? {
    val dir = lastDir ?: return null
    fun free() = freeBytes(dir)
    return free()?.let { label(dir) to it }
  }

  /**
   * "Remove from Downloads after copying": deletes exactly what the outcome
   * verified, through [DownloadIndex.delete].
   *
   * A download whose delete failed is reported as KEPT, never lumped in with copy
   * failures.
   *
   * Not [cancel]-able: the copy has already finished.
   */
  private suspend fun removeSaved(
    settings: SettingsStore,
    outcome: FolderCopy.Outcome,
    records: Map<String, ResumeRecord>,
  ): FolderCopy.Outcome {
    var removed = 0
    var kept = 0
    for (key in outcome.verifiedKeys) {
      // A verified key with no matching record is neither removed nor kept.
      val record = records[key] ?: continue
      if (runCatching { DownloadIndex.delete(settings, record) }.getOrDefault(false)) removed++
      else kept++
    }
    // Copied files that were not verified are never removed, so they count as kept.
    kept += (outcome.copied - outcome.verifiedKeys.size).coerceAtLeast(0)
    return outcome.copy(removed = removed, kept = kept)
  }

  /**
   * For example, chat 12 and message 345 give "12:345"; removeSaved matches verified keys against
   * this form.
   */
  fun keyOf(record: ResumeRecord) = "${record.chatId}:${record.messageId}"

  private fun label(dir: File) = dir.name.ifBlank { dir.path }

  /**
   * Free space usable by this process, from the nearest existing ancestor of [dir].
   * `0` means the filesystem refused to say, reported as null.
   */
  private fun freeBytes(dir: File): Long? {
    var at: File? = dir
    // The target folder may not exist yet, so walk up to the nearest ancestor that does; null when
    // none exists.
    while (at != null && !at.exists()) at = at.parentFile
    // usableSpace reports 0 when it cannot tell, so 0 becomes null rather than "full".
    return at?.usableSpace?.takeIf { it > 0 }
  }

  /** The real desktop folder, for the shared executor. Every method is a thin,
   *  throwing wrapper over plain NIO calls. */
  private class DirFolder(private val dir: File) : FolderCopyIo.Folder<File> {
    /**
     * Same rule as label(), so planning and copy outcomes name the folder the same way.
     */
    override val label = dir.name.ifBlank { dir.path }

    override fun writable(): Boolean {
      // A missing folder throws rather than reporting not writable.
      if (!dir.isDirectory) throw NoSuchFileException(dir.path)
      return Files.isWritable(dir.toPath())
    }

    override fun existing(): Collection<String> =
      dir.list()?.toList() ?: throw NoSuchFileException(dir.path)

    override fun freeBytes(): Long? = dir.usableSpace.takeIf { it > 0 }

    /**
     * The largest file a FAT volume can hold, 4 GiB minus one, or null when the
     * folder is not on FAT or its filesystem type cannot be read.
     */
    override fun maxFileBytes(): Long? {
      val fs = runCatching { Files.getFileStore(dir.toPath()).type() }.getOrNull()
      return fs?.takeIf(FolderCopy::isFat)?.let { 0xFFFF_FFFFL }
    }

    override fun create(name: String, mimeType: String): File =
      File(dir, name).also {
        // CREATE_NEW so a name that appeared since the listing fails loudly rather
        // than truncating something that was there first.
        Files.newOutputStream(it.toPath(), StandardOpenOption.CREATE_NEW).close()
      }

    /** Truncates the existing file in place rather than deleting and recreating it. */
    override fun open(handle: File): OutputStream =
      Files.newOutputStream(
        handle.toPath(),
        StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING,
      )

    /**
     * Null when the handle is missing or not a regular file.
     */
    override fun size(handle: File): Long? = handle.takeIf { it.isFile }?.length()

    override fun discard(handle: File) {
      // A file that is already gone is not an error.
      Files.deleteIfExists(handle.toPath())
    }

    // The folder counts as lost when it is gone or access is refused; any other
    // filesystem error only when the folder is no longer writable, and never for a
    // name collision.
    override fun lost(error: Throwable): Boolean =
      !dir.isDirectory || error is AccessDeniedException ||
        error is FileSystemException && error !is FileAlreadyExistsException &&
        !Files.isWritable(dir.toPath())

    override fun finish(handle: File) {
      super<FolderCopyIo.Folder>.finish(handle)
    }
  }

  private const val TAG = "DesktopFolderExport"
}
