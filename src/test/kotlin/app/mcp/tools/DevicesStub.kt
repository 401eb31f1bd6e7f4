package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File

/**
 * Stand-in devices for a test: copies of the example devices in stubs/devices under [dir], with
 * `devtool.adb` and `devtool.ios` pointing at the stand-ins in stubs/ run on that copy.
 */
class DevicesStub(val dir: File, vararg serials: String) {
    private val stubs = File("stubs").absoluteFile
    val devices = File(dir, "devices")

    init {
        for (serial in serials) File(stubs, "devices/$serial").copyRecursively(File(devices, serial))
        devices.mkdirs()
        System.setProperty("devtool.adb", wrapper("adb"))
        System.setProperty("devtool.ios", wrapper("ios"))
    }

    /** Runs the stand-in adb as a tester would; its output. */
    fun adb(vararg args: String): String =
        ProcessBuilder(File(dir, "adb.sh").path, *args).start().inputStream.bufferedReader().readText()

    private fun wrapper(name: String): String {
        val script = File(dir, "$name.sh")
        script.writeText("#!/bin/sh\nDEVTOOL_STUB_DEVICES='$devices' exec '$stubs/$name' \"\$@\"\n")
        script.setExecutable(true)
        return script.path
    }
}

/** The text of a tool result. */
val McpToolResult.text: String get() = content.filterIsInstance<McpContent.Text>().joinToString("\n") { it.text }
