package app.mcp.tools

import ge.devtool.app.e2e.engine.AssertScreenshotCommand
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import java.io.File

/**
 * Finds the saved screenshot pictures (assertScreenshot baselines) under
 * `screenshots/<platform>/<device>/<unit file>/<name>.png` and tells which are unused.
 */
object PictureScanner {
    /**
     * Every saved picture of [projectDir]; a picture is unused when its unit file is gone or no
     * assertScreenshot of the unit (or of a function it calls) names it. A file that can't be read
     * goes to [onError] (its path and the error) and the scan goes on.
     */
    fun scan(projectDir: File, onError: (String, Throwable) -> Unit): List<SavedPicture> {
        val root = File(projectDir, ROOT)
        if (!root.isDirectory) return emptyList()
        val units = projectDir.walkTopDown()
            .onEnter { it == projectDir || !(it.name.startsWith(".") || it == root) }
            .filter { it.isFile && it.extension == "ds" }
            .mapNotNull { file ->
                runCatching { file.readText() }.onFailure { onError(file.path, it) }.getOrNull()?.let {
                    val path = file.relativeTo(projectDir).invariantSeparatorsPath
                    FileEntry(path, file.nameWithoutExtension, path, it, null, null)
                }
            }.toList()
        val registry = FunctionRegistry.of(units)
        // Picture names each unit file checks, by the unit's file name; a functions unit is no run
        // target: its pictures count for the flows that call its functions.
        val used = units.groupBy { File(it.path).name }.mapValues { (_, entries) ->
            entries.filterNot { FlowUnits.hasFunctions(it.source) }.flatMap { unit ->
                runCatching { namesIn(unit, registry.inlineFlow(unit.source, unit.path)) }
                    .onFailure { onError(unit.path, it) }.getOrDefault(emptyList())
            }.toSet()
        }
        return root.walkTopDown().filter { it.isFile && it.extension == "png" }.mapNotNull { file ->
            val parts = file.relativeTo(root).invariantSeparatorsPath.split('/')
            if (parts.size != 4) return@mapNotNull null
            val (platform, device, unitFile) = parts
            val name = file.nameWithoutExtension
            SavedPicture(
                unused = used[unitFile]?.contains(name) != true,
                group = unitFile,
                name = name,
                image = SavedPicture.Image(platform, device, file, file.lastModified()),
            )
        }.sortedWith(compareBy({ it.group }, { it.name }, { it.image.platform }, { it.image.device })).toList()
    }

    /** Deletes [pictures] and prunes the folders left empty; returns the ones not deleted (paths in the project). */
    fun delete(projectDir: File, pictures: List<SavedPicture>): List<String> {
        val root = File(projectDir, ROOT)
        val failed = pictures.map { it.image.file }.filter { !it.delete() && it.exists() }
        pictures.forEach { picture ->
            var dir = picture.image.file.parentFile
            while (dir != null && dir != root && dir.startsWith(root) && dir.list()?.isEmpty() == true) {
                dir.delete()
                dir = dir.parentFile
            }
        }
        return failed.map { it.relativeTo(projectDir).invariantSeparatorsPath }
    }

    /** The folder of the saved pictures in a project. */
    const val ROOT = "screenshots"

    /** Where the picture [name] of unit file [unitPath] on [platform] device [device] is saved. */
    fun baseline(projectDir: File, platform: String, device: String, unitPath: String, name: String): File =
        File(projectDir, "$ROOT/$platform/$device/${File(unitPath).name}/$name.png")

    /** The picture names the assertScreenshot steps of [unit] check, in its [inlined] source. */
    private fun namesIn(unit: FileEntry, inlined: String): List<String> =
        FlowCommandParser.walk(FlowCommandParser(lenient = true).parse(E2eFlowInput(unit.id, unit.name, inlined)))
            .filterIsInstance<AssertScreenshotCommand>().map { it.name }
}

/** A saved picture: its unit ([group]), its [name], where it is, and whether any step uses it. */
data class SavedPicture(val unused: Boolean, val group: String, val name: String, val image: Image) {
    /** The picture's file, the platform and device folders it is in, and when it was saved. */
    data class Image(val platform: String, val device: String, val file: File, val modifiedEpochMillis: Long)
}
