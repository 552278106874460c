package org.privelor.app.matside

import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Writes to a sibling ".pending" file and syncs it, then renames it over the target, so readers
 * see either the old file or the new one. "bouts.json" uses "bouts.pending", and "venue" uses
 * "venue.pending".
 */
fun writeVenueFile(path: Path, bytes: ByteArray) {
    val pendingPath = path.resolveSibling(path.fileName.toString().substringBeforeLast('.') + ".pending")
    FileOutputStream(pendingPath.toFile()).use {
        it.write(bytes)
        it.fd.sync()
    }
    Files.move(pendingPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    // Syncing the directory makes the rename durable. It is best-effort because some filesystems
    // refuse to open a directory this way.
    runCatching {
        FileChannel.open(path.toAbsolutePath().parent, StandardOpenOption.READ).use { it.force(true) }
    }
}
