package garnorix.log

/**
 * A file worth attaching to an issue. [path] is the absolute FS path to read, [filename] is the
 * name it is shown under, [contentType] defaults to plain text since the attachments are usually
 * the `FileLogger` log files.
 */
data class FileAttachment(
    val path: String,
    val filename: String,
    val contentType: String = "text/plain",
)
