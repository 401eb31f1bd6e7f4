/*
 * Pairs a project folder with an optional repository root directory.
 */
package app.mcp.tools

import java.io.File

data class ProjectLocation(
    val folder: File,
    val repoRoot: File?,
)
