package expo.modules.directpreview

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

// ONE writer per track. put() is non-blocking, callable from any capture thread;
// a dedicated writer loop does the only OutputStream.write(). Pending bytes beyond the cap
// mean the disk can't keep up, and the track fails instead of stalling the caller in I/O.
class Track(
  val file: File,
  private val pendingMax: Long,
  private val onError: (String) -> Unit,
) {
  // stats counters, kept by the caller through count(); bytes is updated by put()
  var records: Long = 0; var bytes: Long = 0
  var firstSeq: Long = 0; var lastSeq: Long = 0
  var firstNs: Long = 0; var lastNs: Long = 0
  var seqGaps: Long = 0; var reconnects: Long = 0
  var lostSeq: Long = 0; var gapNs: Long = 0
  var lastConnection = -1
  @Volatile var failed = false
    private set

  private val queue = LinkedBlockingQueue<ByteArray>()
  private val pending = AtomicLong(0)
  @Volatile private var closing = false

  private val writer = Thread {
    try {
      FileOutputStream(file, false).use { out ->
        while (true) {
          // A timed poll lets the loop notice closing while idle, and it breaks only when the
          // queue is empty, so every chunk accepted before finish() is written first.
          val b = queue.poll(200, TimeUnit.MILLISECONDS) ?: if (closing && queue.isEmpty()) break else continue
          out.write(b)
          // Bytes stay counted as pending until written, so the cap covers data still in memory.
          pending.addAndGet(-b.size.toLong())
        }
        out.flush()
        // A failed sync is ignored; the data was still flushed and the file is closed.
        runCatching { out.fd.sync() }
      }
    } catch (e: Exception) {
      failed = true
      queue.clear()           // drop queued chunks to free memory
      onError("write_failed")
    }
  }.also { it.start() }

  // false once failed or closing; the chunks are not queued then
  @Synchronized
  fun put(chunks: Array<ByteArray>): Boolean {
    if (failed || closing) return false
    val size = chunks.sumOf { it.size.toLong() }
    // A put is all or nothing: with pendingMax 8 MiB and 7 MiB pending, a 2 MiB put fails the
    // track and queues none of it.
    if (pending.get() + size > pendingMax) {
      failed = true
      onError("disk_slow")
      return false
    }
    // Raised before queuing, so the writer never subtracts bytes not yet counted.
    pending.addAndGet(size)
    for (c in chunks) queue.add(c)
    bytes += size
    return true
  }

  // Counts one stored record: the first one, the time across a new connection, or a sequence jump.
  fun count(sequence: Long, captureNs: Long, newConnection: Boolean) {
    if (records == 0L) {
      firstSeq = sequence
      firstNs = captureNs
    } else if (newConnection) {
      // Time across a reconnect is added to gapNs only when the clock moved forward.
      if (captureNs > lastNs) gapNs += captureNs - lastNs
    } else if (sequence != lastSeq + 1) {
      seqGaps += 1
      // Example: lastSeq 10 and sequence 14 count one gap and 3 lost; a backward
      // sequence counts a gap but loses nothing.
      if (sequence > lastSeq + 1) lostSeq += sequence - lastSeq - 1
    }
    lastSeq = sequence
    lastNs = captureNs
    records += 1
  }

  fun finish(timeoutMs: Long) {
    // Set under put's lock, so no put is between its check and its queuing.
    synchronized(this) { closing = true }
    // Waits at most timeoutMs; the writer may still be running after this returns.
    runCatching { writer.join(timeoutMs) }
  }

  fun stats(): Map<String, Any> = mapOf(
    "bytes" to bytes.toDouble(), "records" to records.toDouble(),
    "firstSeq" to firstSeq.toDouble(), "lastSeq" to lastSeq.toDouble(),
    "firstCaptureNs" to java.lang.Long.toUnsignedString(firstNs),
    "lastCaptureNs" to java.lang.Long.toUnsignedString(lastNs),
    "seqGaps" to seqGaps.toDouble(), "reconnects" to reconnects.toDouble(),
    "lostSeq" to lostSeq.toDouble(), "gapNs" to gapNs.toDouble(),
  )
}
