/*
 * Keeps dish images as files under root, one subdirectory per directory key and one file per file
 * key, each framed by a fixed header and a SHA-256 of its body. write stages the bytes in a synced
 * .part file, renames it into place, then trims the least recently modified images, first in that
 * subdirectory and then across all of them. read checks length, header, digest and any expected
 * hash, deletes the file on any failure, and refreshes its modification time so trimming treats it
 * as recently used.
 */
package com.pritefen.pos.offline.store

import com.pritefen.pos.offline.sync.BoundedResponse
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class NativeDishImageStore(
    private val root: File,
    private val maximumBytes: Long = 64L * 1024L * 1024L,
    private val storeMaximumBytes: Long = 24L * 1024L * 1024L,
    private val itemMaximumBytes: Int = MAX_IMAGE_BYTES,
) {
    private val header = "DYIMG001".toByteArray(Charsets.US_ASCII)

    init {
        require(maximumBytes > 0 && storeMaximumBytes in 1..maximumBytes && itemMaximumBytes in 1..MAX_IMAGE_BYTES)
        // Remove partial files left behind by interrupted writes.
        root.listFiles()
            ?.filter { it.isDirectory && it.name.matches(Regex("[a-f0-9]{64}")) && it.canonicalFile.parentFile == root.canonicalFile }
            ?.forEach { directory ->
                directory.listFiles()
                    ?.filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.[a-f0-9-]{36}\\.part")) && it.canonicalFile.parentFile == directory.canonicalFile }
                    ?.forEach { it.delete() }
            }
    }

    @Synchronized
    internal fun read(request: NativeDishImageRequest): ByteArray? {
        val file = location(request)
        if (!file.isFile) return null
        return runCatching {
            // The 40 extra bytes are header plus digest, so the smallest valid file has a one-byte
            // body.
            require(file.length() in 41..(itemMaximumBytes + 40L))
            // Stored layout: 8-byte header, 32-byte SHA-256 of the body, then the body.
            val stored = file.inputStream().use { BoundedResponse.read(it, itemMaximumBytes + 40, file.length()) }
            require(stored.copyOfRange(0, header.size).contentEquals(header))
            val body = stored.copyOfRange(header.size + 32, stored.size)
            val actual = sha(body)
            require(actual.contentEquals(stored.copyOfRange(header.size, header.size + 32)))
            request.expectedSha256?.let { require(it == actual.hex()) }
            file.setLastModified(System.currentTimeMillis())
            body
        }.getOrElse {
            // Any failed check removes the file, so the caller gets null and can fetch and write
            // the image again.
            file.delete()
            null
        }
    }

    @Synchronized
    internal fun write(request: NativeDishImageRequest, bytes: ByteArray) {
        require(bytes.size in 1..itemMaximumBytes)
        val digest = sha(bytes)
        // A body that does not match the expected hash is rejected before anything touches the
        // disk.
        if (request.expectedSha256 != null && request.expectedSha256 != digest.hex()) throw IllegalArgumentException("IMAGE_SHA_MISMATCH")
        val destination = location(request)
        val parent = destination.parentFile!!
        // mkdirs returns false when the directory already exists, so an existing directory also
        // passes.
        require(parent.mkdirs() || parent.isDirectory)
        // The random part keeps concurrent staging names apart, and the name matches the pattern
        // init removes.
        val temporary = File(parent, "${request.fileKey}.${UUID.randomUUID()}.part")
        try {
            temporary.outputStream().use { output ->
                output.write(header)
                output.write(digest)
                output.write(bytes)
                output.fd.sync()
            }
            // If the rename fails, such as when the destination exists, the old file is deleted
            // and the rename retried once.
            if (!temporary.renameTo(destination)) {
                require(!destination.exists() || destination.delete())
                require(temporary.renameTo(destination))
            }
            trim(parent, storeMaximumBytes)
            trim(root, maximumBytes, nested = true)
        } finally {
            // After a successful rename this name no longer exists, so this only removes a staged
            // file left by a failure.
            temporary.delete()
        }
    }

    private fun location(request: NativeDishImageRequest): File {
        require(request.directoryKey.matches(Regex("[a-f0-9]{64}")) && request.fileKey.matches(Regex("[a-f0-9]{64}")))
        // The canonical-path checks keep the directory directly under root and the file directly
        // in that directory.
        val directory = File(root, request.directoryKey).also { require(it.canonicalFile.parentFile == root.canonicalFile) }
        return File(directory, "${request.fileKey}.image").also { require(it.canonicalFile.parentFile == directory.canonicalFile) }
    }

    // Deletes least recently used images until the total size is within the limit.
    private fun trim(directory: File, limit: Long, nested: Boolean = false) {
        val candidates = if (nested) directory.listFiles()
            ?.filter { it.isDirectory && it.name.matches(Regex("[a-f0-9]{64}")) && it.canonicalFile.parentFile == root.canonicalFile }
            .orEmpty().flatMap { child ->
                child.listFiles()?.filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.image")) && it.canonicalFile.parentFile == child.canonicalFile }.orEmpty()
            } else directory.listFiles()?.filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.image")) && it.canonicalFile.parentFile == directory.canonicalFile }.orEmpty()
        var total = candidates.sumOf { it.length() }
        // Oldest modification time goes first, and a file that fails to delete still counts toward
        // the total. Example: with a 24 MiB limit, three 10 MiB images total 30 MiB, so only the
        // oldest is deleted, leaving 20.
        candidates.sortedBy { it.lastModified() }.forEach { file ->
            if (total <= limit) return
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    /**
     * Two lowercase hex digits per byte, so a digest becomes 64 characters that must equal
     * expectedSha256 exactly.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /**
     * Reserving 40 bytes for header and digest caps a stored file at 4 MiB.
     */
    companion object { const val MAX_IMAGE_BYTES = 4 * 1024 * 1024 - 40 }
}
