/*
 * Provides two MCP tools over the project's saved screenshot pictures: a read-tier listing and a
 * destructive-tier cleanup. Both resolve the project directory at call time and return an error
 * when none is open. Both scan through scanPictures on the IO dispatcher, which collects
 * unreadable sources alongside the pictures. The listing filters the scan and formats it with
 * formatReport. The cleanup deletes unused pictures only when every file was read, logs the counts
 * to the audit log and reports each path. Both append the same read-error summary.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpTool
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AuditLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant

/**
 * MCP screenshot tools: list the saved `assertScreenshot` pictures and clear unused ones.
 */
object ScreenshotTools {

    fun createTools(getProjectDir: () -> File?): List<McpTool> = listOf(
        listScreenshotsTool(getProjectDir),
        deleteUnusedScreenshotsTool(getProjectDir),
    )

    /** The scan's outcome: the pictures, plus the files it couldn't read. */
    private class ScreenshotScan(val pictures: List<SavedPicture>, val readErrors: List<String>) {
        // Returns an empty string when nothing failed, so callers can append it without checking.
        // Otherwise it starts with a newline, gives one Couldn't read line per source and ends
        // with the warning.
        fun summarizeErrors(): String =
            if (readErrors.isEmpty()) "" else readErrors.joinToString(
                separator = "\n", prefix = "\n",
                transform = { "Couldn't read: $it" }) + "\nThe unused pictures may be incomplete until these files read."
    }

    private fun scanPictures(projectDir: File): ScreenshotScan {
        val readErrors = mutableListOf<String>()
        // Read failures arrive through this callback, which logs each one and records its source
        // so the tools can report it beside the result.
        val pictures = PictureScanner.scan(projectDir) { source, error ->
            AppLogger.d("HostScreenshotTools", source, error)
            readErrors += source
        }
        return ScreenshotScan(pictures, readErrors)
    }

    private fun listScreenshotsTool(getProjectDir: () -> File?) = ToolFactory.newTool(
        name = "list_screenshots",
        description = "List the open project's saved screenshot pictures " +
                "(assertScreenshot baselines, in screenshots/<platform>/<device>/<unit file>/<name>.png) " +
                "by unit, with each one's device, file, date and whether it is unused: " +
                "its unit file is gone, or no assertScreenshot step of the unit or of a " +
                "function it calls checks the name. `unusedOnly` lists only those. " +
                "Pictures move with a unit renamed or moved in the app.",
        schema = """{"type":"object","properties":{"unusedOnly":{"type":"boolean"}},"additionalProperties":false}""",
        tier = McpToolTier.READ,
    ) { args ->
        val projectDir = getProjectDir() ?: return@newTool McpToolResult.error("No project is open.")
        // Scanning files is blocking work, so it runs on the IO dispatcher instead of the caller's
        // coroutine context.
        val scan = withContext(Dispatchers.IO) { scanPictures(projectDir) }
        // Anything but an exact true, including null from JsonArgs.getBoolean, leaves the filter
        // off.
        val onlyUnused = JsonArgs.getBoolean(args, "unusedOnly") == true
        val shown = if (onlyUnused) scan.pictures.filter(SavedPicture::unused) else scan.pictures
        // The unused count comes from the full scan, not the filtered list, so the header's count
        // is the same with or without unusedOnly.
        McpToolResult.text(formatReport(projectDir, shown, scan.pictures.count(SavedPicture::unused))
            + scan.summarizeErrors())
    }

    private fun deleteUnusedScreenshotsTool(getProjectDir: () -> File?) = ToolFactory.newTool(
        name = "delete_unused_screenshots",
        description = "Delete the open project's unused saved screenshot pictures " +
                "(see list_screenshots) and the folders that leaves empty, worked out again " +
                "from the files first. Irreversible outside Git; commit the deletion with " +
                "the project. Same as the project tree's Delete unused and " +
                "`devscenario screenshots unused --delete`.",
        schema = """{"type":"object","properties":{},"additionalProperties":false}""",
        tier = McpToolTier.DESTRUCTIVE,
    ) { _ ->
        val projectDir = getProjectDir() ?: return@newTool McpToolResult.error("No project is open.")
        // Scanning and deleting share one IO block, so deletion always works from a fresh scan of
        // the files rather than an earlier listing. A file the scan couldn't read may check a
        // picture that looks unused, so then nothing is deleted.
        val (scan, failed) = withContext(Dispatchers.IO) {
            val scan = scanPictures(projectDir)
            scan to if (scan.readErrors.isEmpty()) PictureScanner.delete(projectDir, scan.pictures.filter(SavedPicture::unused)) else null
        }
        // A null result means the scan had read errors and no deletion was attempted.
        failed ?: return@newTool McpToolResult.error(
            "Deleted nothing: a file that couldn't be read may check pictures that look unused." + scan.summarizeErrors())
        // This is derived from the same scan that was passed to delete, so it names exactly the
        // pictures delete was asked to remove.
        val removed = scan.pictures.filter { it.unused }
        AuditLog.log("MCP", "delete_unused_screenshots",
            detail = "pictures=${removed.size} failed=${failed.size}")
        McpToolResult.text(buildString {
            // For example, 5 unused pictures with 1 failure give Deleted 4, four path lines and
            // one Not deleted line. This subtraction holds only if every entry in failed is one of
            // the removed pictures.
            val deleted = removed.size - failed.size
            appendLine("Deleted $deleted unused saved picture${if (deleted == 1) "" else "s"}.")
            // A picture is left off this list when its forward-slash relative path appears in
            // failed, so failed entries must use that same form to match.
            removed.filter { relativePath(projectDir, it) !in failed }.forEach { appendLine("- ${relativePath(projectDir, it)}") }
            failed.forEach { appendLine("Not deleted: $it") }
        }.trimEnd() + scan.summarizeErrors())
    }

    /** One header line per unit, then one line per picture. */
    fun formatReport(projectDir: File, pictures: List<SavedPicture>, unusedCount: Int): String =
        buildString {
            // An empty list gives one fixed line and no count header. This also happens when
            // unusedOnly filters out every picture.
            if (pictures.isEmpty()) {
                append("No saved pictures.")
                return@buildString
            }
            appendLine("${pictures.size} saved picture(s), $unusedCount unused.")
            // groupBy keeps groups in first-appearance order and pictures in scan order within
            // each group, so the output follows the scanner's ordering.
            for ((group, groupPictures) in pictures.groupBy(SavedPicture::group)) {
                appendLine(group)
                for (picture in groupPictures) {
                    // Instant's string form prints the file's modification time as an ISO-8601 UTC
                    // timestamp.
                    append("- ${picture.name} · ${picture.image.platform}/${picture.image.device} " +
                            "· ${relativePath(projectDir, picture)} " +
                            "· ${Instant.ofEpochMilli(picture.image.modifiedEpochMillis)}")
                    if (picture.unused) append(" UNUSED")
                    appendLine()
                }
            }
        }.trimEnd()

    /**
     * invariantSeparatorsPath uses forward slashes on every OS, so both the reported paths and the
     * comparison against failed are independent of the platform separator.
     */
    private fun relativePath(projectDir: File, picture: SavedPicture): String =
        picture.image.file.relativeTo(projectDir).invariantSeparatorsPath
}
