/*
 * Runs the git tools against real git processes in a temporary folder. A bare remote holds main,
 * and the project is a clone with one pushed unit. Extra clones act as other developers, pushing
 * changes or units so that updates conflict or bring in new files. The tools helper must run first
 * in each test, since it creates both repositories. The call helper checks each reply's error flag
 * against what the test expects. A fresh base folder per test instance keeps the repositories
 * apart.
 */
package app.mcp.tools

import ge.devtool.app.git.GitTrust
import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpTool
import java.awt.Window
import java.io.File
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GitToolsTest {
    /**
     * This folder holds the bare remote, the project and any extra clones.
     */
    private val base = createTempDirectory("git").toFile()
    private val remote = File(base, "remote.git")
    private val dir = File(base, "project")

    /** Runs git in [where] (never with global settings) and returns its output. */
    private fun git(where: File, vararg args: String): String {
        // stderr is merged into stdout, so a failing command's message ends up in the check below.
        val process = ProcessBuilder(listOf("git") + args).directory(where).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // The output is read to its end before waiting, so a full pipe cannot stall git. A nonzero
        // exit fails with git's own output.
        check(process.waitFor() == 0) { output }
        return output
    }

    /** A clone of the remote with its own user, as a second developer. */
    private fun clone(name: String): File = File(base, name).also {
        // Each clone gets its own user name and email, so its commits need no global identity.
        git(base, "clone", "-q", remote.path, it.path)
        git(it, "config", "user.name", name)
        git(it, "config", "user.email", "$name@example.com")
    }

    /** A second developer pushes unit `theirs` with id `t1` in their `index.json`. */
    private fun pushTheirUnit() {
        val other = clone("other")
        File(other, "units").mkdirs()
        File(other, "units/theirs.ds").writeText("back()\n")
        // The other side's index maps id t1 to its unit's path. The index tests look for this id
        // in list_flows.
        File(other, "index.json").writeText("""{"units": {"t1": "units/theirs.ds"}}""")
        git(other, "add", "-A")
        git(other, "commit", "-q", "-m", "Their unit")
        git(other, "push", "-q")
    }

    /** The program's tools on [dir]: a git repository with `a.ds` pushed to a local bare remote, trusted unless [trusted] is false. */
    private fun tools(trusted: Boolean = true): List<McpTool> {
        // The bare remote starts on main, so the first push with -u makes origin/main the
        // upstream.
        git(base, "init", "-q", "--bare", "-b", "main", remote.path)
        dir.mkdirs()
        git(dir, "init", "-q", "-b", "main")
        git(dir, "config", "user.name", "Tester")
        git(dir, "config", "user.email", "tester@example.com")
        // This first content is the BASE side that git_conflict later shows.
        File(dir, "a.ds").writeText("tap Login\n")
        git(dir, "add", "a.ds")
        git(dir, "commit", "-q", "-m", "First unit")
        git(dir, "remote", "add", "origin", remote.path)
        git(dir, "push", "-q", "-u", "origin", "main")
        // The tools are built first, and the folder is trusted only afterwards, unless trusted is
        // false.
        return TestProgram.tools(dir).also { if (trusted) GitTrust.trust(dir) }
    }

    /**
     * Every git tool reply here must be a single text item. Its error flag must equal error, or
     * the test fails and shows the text.
     */
    private fun call(tools: List<McpTool>, name: String, arguments: String = "{}", error: Boolean = false): String {
        val result = TestProgram.call(tools, name, arguments)
        val text = (result.content.single() as McpContent.Text).text
        assertEquals(error, result.isError, text)
        return text
    }

    @Test
    fun `an untrusted repository runs no git until the user trusts it`() {
        val tools = tools(trusted = false)
        // Both reading and writing tools refuse before trust is granted.
        assertTrue(call(tools, "git_status", error = true).contains("isn't trusted"))
        assertTrue(call(tools, "git_commit", """{"message":"x"}""", error = true).contains("isn't trusted"))
        // Trust granted after the tools were built takes effect on the next call.
        GitTrust.trust(dir)
        assertTrue(call(tools, "git_status").startsWith("branch: main"))
    }

    @Test
    fun `status, diff and log show the changes with project-relative paths`() {
        val tools = tools()
        File(dir, "a.ds").appendText("tap Next\n")
        File(dir, "new.ds").writeText("tap New\n")
        git(dir, "mv", "a.ds", "b.ds")
        // The status shows the branch, the upstream with ahead and behind counts, a rename as R
        // old → new, and untracked files as "?".
        assertEquals(
            "branch: main\nupstream: origin/main (ahead 0, behind 0)\nR a.ds \u2192 b.ds\n? new.ds",
            call(tools, "git_status"),
        )
        assertTrue(call(tools, "git_diff", """{"path":"b.ds"}""").contains("+tap Next"))
        // new.ds is untracked, so it has no diff against the index.
        assertTrue(call(tools, "git_diff", """{"path":"new.ds"}""").contains("No differences."))
        git(dir, "commit", "-q", "-m", "Rename the unit")
        // limit 1 returns only the latest commit, with its author and changed paths. So "First
        // unit" is absent.
        val log = call(tools, "git_log", """{"limit":1}""")
        assertTrue(log.contains("Tester") && log.contains("Rename the unit\n  R a.ds \u2192 b.ds"), log)
        assertFalse(log.contains("First unit"), log)
    }

    @Test
    fun `a project in a subfolder of its repository takes and shows paths relative to the project`() {
        val repo = File(base, "repo")
        File(repo, "e2e").mkdirs()
        git(repo, "init", "-q", "-b", "main")
        File(repo, "e2e/a.ds").writeText("tap Login\n")
        git(repo, "add", "-A")
        git(repo, "-c", "user.name=Tester", "-c", "user.email=tester@example.com", "commit", "-q", "-m", "First unit")
        File(repo, "e2e/a.ds").appendText("tap Next\n")
        // The project is the e2e subfolder, but trust is given to the repository root. Paths come
        // back relative to e2e, as "a.ds".
        val tools = TestProgram.tools(File(repo, "e2e")).also { GitTrust.trust(repo) }
        assertTrue(call(tools, "git_status").contains("\nM a.ds"))
        assertTrue(call(tools, "git_diff", """{"path":"a.ds"}""").contains("+tap Next"))
    }

    @Test
    fun `commit takes every change, push publishes it, branches are made and switched`() {
        val tools = tools()
        File(dir, "a.ds").appendText("tap Next\n")
        File(dir, "units").mkdirs()
        File(dir, "units/new.ds").writeText("tap New\n")
        // Without paths, the commit takes every change, including the untracked units/new.ds.
        assertTrue(call(tools, "git_commit", """{"message":"Add a unit"}""").contains("Add a unit"))
        assertTrue(call(tools, "git_status").endsWith("ahead 1, behind 0)\nworking tree clean"))
        call(tools, "git_push")
        assertEquals("Add a unit", git(dir, "log", "-1", "--format=%s", "origin/main").trim())
        // The current branch is starred with its upstream, and remote branches are listed below
        // it.
        assertEquals("* main → origin/main\n  remote origin/main", call(tools, "git_branches"))

        call(tools, "git_create_branch", """{"name":"feature"}""")
        File(dir, "units/new.ds").writeText("tap Changed\n")
        File(dir, "other.ds").writeText("tap Other\n")
        // paths restricts the commit to units/new.ds, so other.ds stays untracked.
        call(tools, "git_commit", """{"message":"Feature","paths":["units/new.ds"]}""")
        // The new branch has no upstream yet, so the status reports it as unpublished.
        assertTrue(call(tools, "git_status").let { it.startsWith("branch: feature\nunpublished") && it.endsWith("? other.ds") })
        call(tools, "git_push")
        // This reads the flowId of unit "new" from the list_flows JSON, so the same id can be
        // fetched after switching.
        val unit = Regex(""""flowId": "([^"]+)",\s*"name": "new"""").find(call(tools, "list_flows"))!!.groupValues[1]
        call(tools, "git_switch_branch", """{"branch":"main"}""")
        assertEquals("tap New\n", File(dir, "units/new.ds").readText())
        // After the switch, get_flow with the same id returns main's content, not the feature
        // branch's.
        assertEquals("tap New\n", call(tools, "get_flow", """{"flowId":"$unit"}"""))
        call(tools, "git_switch_branch", """{"branch":"nope"}""", error = true)
        // The local feature branch is deleted, so switching to origin/feature must create a
        // tracking branch from the remote one.
        git(dir, "branch", "-q", "-D", "feature")
        call(tools, "git_switch_branch", """{"branch":"origin/feature"}""")
        assertTrue(call(tools, "git_branches").contains("* feature → origin/feature"))
    }

    @Test
    fun `a push behind the remote is rejected, update stops on conflicts that are resolved or aborted`() {
        val tools = tools()
        // The other developer pushes a change to the same line of a.ds first, so our later commit
        // conflicts with it.
        clone("other").let {
            File(it, "a.ds").writeText("tap Theirs\n")
            git(it, "commit", "-q", "-am", "Their change")
            git(it, "push", "-q")
        }
        File(dir, "a.ds").writeText("tap Ours\n")
        call(tools, "git_commit", """{"message":"Our change"}""")
        // Our commit is behind the remote, so the push is refused and the reply points to
        // git_update.
        assertTrue(call(tools, "git_push", error = true).contains("call git_update", ignoreCase = true))

        assertTrue(call(tools, "git_update", error = true).contains("conflicts in: a.ds"))
        assertTrue(call(tools, "git_status").contains("merge: in progress") )
        // Aborting the merge restores our side of a.ds. A second abort is refused, since no merge
        // is left.
        call(tools, "git_abort_merge")
        assertEquals("tap Ours\n", File(dir, "a.ds").readText())
        call(tools, "git_abort_merge", error = true)

        // This update recreates the conflict that was aborted.
        call(tools, "git_update", error = true)
        val sides = call(tools, "git_conflict", """{"path":"a.ds"}""")
        assertTrue(sides.contains("=== BASE ===\ntap Login\n") && sides.contains("=== OURS (main) ===\ntap Ours\n") && sides.contains("=== THEIRS (incoming) ===\ntap Theirs\n"), sides)
        // b.ds is not in conflict, so resolving it is refused.
        call(tools, "git_resolve_conflict", """{"path":"b.ds","content":"x"}""", error = true)
        // Writing the merged content resolves the only conflict. The commit and push that follow
        // publish the merge.
        assertTrue(call(tools, "git_resolve_conflict", """{"path":"a.ds","content":"tap Ours\ntap Theirs\n"}""").contains("No conflicts are left"))
        call(tools, "git_commit", """{"message":"Merge"}""")
        call(tools, "git_push")
        assertEquals("tap Ours\ntap Theirs\n", git(remote, "show", "main:a.ds"))
    }

    @Test
    fun `an index conflict keeps the store's ids until the merged index is written`() {
        val tools = tools()
        // We save a unit while the other developer adds t1. Both sides change index.json, so the
        // update conflicts on it.
        call(tools, "save_flow", """{"name":"ours","source":"tap(\"Ours\")"}""")
        val ours = Regex(""""flowId": "([^"]+)"""").find(call(tools, "list_flows"))!!.groupValues[1]
        call(tools, "git_commit", """{"message":"Our unit"}""")
        pushTheirUnit()
        assertTrue(call(tools, "git_update", error = true).contains("conflicts in: index.json"))
        assertTrue(File(dir, "index.json").readText().contains("<<<<<<<"))
        // While index.json holds conflict markers, list_flows still shows our unit's id.
        assertTrue(call(tools, "list_flows").contains(ours))
        // The resolved index lists both units. After it is written, list_flows shows our id and
        // t1.
        call(tools, "git_resolve_conflict", """{"path":"index.json","content":"{\"units\": {\"$ours\": \"units/ours.ds\", \"t1\": \"units/theirs.ds\"}}"}""")
        assertTrue(call(tools, "list_flows").let { it.contains(ours) && it.contains("\"t1\"") })
    }

    @Test
    fun `opening a project with nothing in it writes no index_json, so an update brings in a teammate's first unit`() {
        val tools = tools()
        // list_flows on an empty project writes no index.json. So the teammate's index.json comes
        // in without a conflict.
        call(tools, "list_flows")
        pushTheirUnit()
        call(tools, "git_update")
        assertTrue(call(tools, "list_flows").contains("\"t1\""))
    }

    @Test
    fun `a commit leaves index_json as committed, whatever order the units were made in`() {
        val tools = tools()
        // Units are made in the order zeta then alpha, with a commit after each.
        for (name in listOf("zeta", "alpha")) {
            call(tools, "save_flow", """{"name":"$name","source":"tap(\"$name\")"}""")
            call(tools, "git_commit", """{"message":"$name"}""")
        }
        // A clean tree means each commit left index.json on disk exactly as it was committed.
        assertTrue(call(tools, "git_status").endsWith("working tree clean"))
    }

    @Test
    fun `undo takes files back to the last commit, and Restore brings the edits back`() {
        val tools = tools()
        File(dir, "a.ds").writeText("tap Edited\n")
        File(dir, "new.ds").writeText("tap New\n")
        // missing.ds does not exist, so the whole undo is refused and a.ds keeps its edit.
        call(tools, "git_undo", """{"paths":["a.ds","missing.ds"]}""", error = true)
        assertEquals("tap Edited\n", File(dir, "a.ds").readText())
        // The undo takes a.ds back to its committed text and deletes the untracked new.ds. The
        // reply mentions Restore.
        assertTrue(call(tools, "git_undo", """{"paths":["a.ds","new.ds"]}""").contains("Restore"))
        assertEquals("tap Login\n", File(dir, "a.ds").readText())
        assertFalse(File(dir, "new.ds").exists())

        // On the Swing event thread, this clicks the only button of the last visible dialog, which
        // brings back both edits.
        SwingUtilities.invokeAndWait {
            val notice = Window.getWindows().filterIsInstance<JDialog>().last { it.isVisible }
            (notice.contentPane.components.single { it is JButton } as JButton).doClick()
        }
        assertEquals("tap Edited\n", File(dir, "a.ds").readText())
        assertEquals("tap New\n", File(dir, "new.ds").readText())
    }

    @Test
    fun `ci_workflow runs a suite, scenario or preset from the project's path in its repository`() {
        // The project is app/e2e inside a repository that has no commits. It has one scenario,
        // Login, and an empty assets folder.
        val app = File(base, "app")
        listOf("assets", "scenarios").forEach { File(app, "e2e/Core/$it").mkdirs() }
        File(app, "e2e/Core/scenarios/Login.json").writeText("""{"id": "s1", "name": "Login", "flowIds": []}""")
        git(app, "init", "-q", "-b", "main")
        val tools = TestProgram.tools(File(app, "e2e"))
        call(tools, "suite", """{"action":"create","name":"Smoke","tags":["SMOKE"]}""")
        // The suite is found by "smoke" although it was created as "Smoke". platform both yields
        // an Android and an iOS run command, and zephyr adds the token secret.
        val both = call(tools, "ci_workflow", """{"suite":"smoke","platform":"both","zephyr":true}""")
        assertTrue(both.contains("devscenario run e2e/ --suite Smoke --android-driver-mode") && both.contains("devscenario run e2e/ --suite Smoke --platform ios") && both.contains("secrets.ZEPHYR_TOKEN"), both)
        // The scenario is found by "login" in lower case. The iOS simulator name appears quoted,
        // and no ubuntu runner is used.
        val ios = call(tools, "ci_workflow", """{"scenario":"login","platform":"ios","iosSimulator":"iPhone 15"}""")
        assertTrue(ios.contains("--scenario Login --platform ios") && ios.contains("'iPhone 15'") && !ios.contains("ubuntu"), ios)
        call(tools, "run_preset", """{"action":"save","name":"CI","split":"same","devices":[{"platform":"android","any":2}]}""")
        // This preset is saved with shared false, so ci_workflow refuses it below.
        call(tools, "run_preset", """{"action":"save","name":"Mine","split":"same","devices":[{"platform":"android","any":1}],"shared":false}""")
        assertTrue(call(tools, "ci_workflow", """{"preset":"ci"}""").contains("devscenario run e2e/ --preset CI --android"))
        // Each pair is a set of arguments ci_workflow must refuse, with a fragment of the refusal
        // text.
        for ((arguments, refusal) in listOf(
            """{"suite":"Smoke","scenario":"Login"}""" to "not both",
            """{"preset":"Mine"}""" to "kept on this computer",
            """{"preset":"CI","platform":"ios"}""" to "runs on android",
            """{"preset":"CI","retries":1}""" to "carries its own retries",
            """{"scenario":"nope"}""" to "No scenario or chain",
        )) assertTrue(call(tools, "ci_workflow", arguments, error = true).contains(refusal), arguments)
        // Outside a Git repository the reply says so. The call helper's default checks that this
        // reply is not flagged as an error.
        assertTrue(call(TestProgram.tools(), "ci_workflow").contains("isn't in a Git repository"))
    }
}
