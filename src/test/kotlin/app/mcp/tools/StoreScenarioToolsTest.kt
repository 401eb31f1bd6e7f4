/*
 * Drives the scenario, chain, folder, tag, suite, run-preset and regression tools against a temp
 * project that the property initializers write before the tool list is built. Each test goes
 * through `call` or `error`, which run one tool by name via TestProgram, assert the result's error
 * flag, and return its text. Most checks then build a fresh AppState on the same directory or read
 * the JSON files, so they see what was saved to disk rather than what one instance holds in
 * memory. Only the restart test reassigns `tools`.
 */
package app.mcp.tools

import app.mcp.tools.StoreFlowToolsTest.Companion.compact
import app.mcp.tools.StoreFlowToolsTest.Companion.put
import app.mcp.tools.StoreFlowToolsTest.Companion.text
import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.plugin.api.ScenarioStepRequest
import ge.devtool.app.plugin.api.mcp.McpToolTier
import ge.devtool.app.storage.AppHome
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The scenario-side tools on a project with units u1..u3 and watcher u4, scenarios s1 (Login) and s2 (Pay) and chain c1 (Main). */
class StoreScenarioToolsTest {
    /**
     * Writes the fixture through the `put` helper from StoreFlowToolsTest. index.json maps u1..u4
     * to unit files; s1 is at the scenarios root, s2 sits in the `checkout` subfolder, and the
     * chain file lists a bare scenario id next to a `flow::` unit slot.
     */
    private val dir = createTempDirectory("project").toFile().apply {
        put("Core/assets/.keep", "")
        put("Core/units/login.ds", "tap(id(\"a\"))\n")
        put("Core/units/pay.ds", "tap(id(\"b\"))\n")
        put("Core/units/home.ds", "tap(id(\"c\"))\n")
        // The only unit whose body is a conditional on `visible`; the save_scenario test accepts
        // it as a watcher and refuses u1 in that role.
        put("Core/units/promo.ds", "if (visible(id(\"promo\"))) { tap(id(\"close\")) }\n")
        put("index.json", """{"units": {"u1": "Core/units/login.ds", "u2": "Core/units/pay.ds", "u3": "Core/units/home.ds", "u4": "Core/units/promo.ds"}}""")
        put("Core/scenarios/Login.json", """{"id": "s1", "name": "Login", "flowIds": ["u1", "u2", "u3"]}""")
        put("Core/scenarios/checkout/Pay.json", """{"id": "s2", "name": "Pay", "flowIds": ["u2"], "tags": ["SMOKE"]}""")
        // Later assertions show saved slots in prefixed form, such as `flow::u1` and `chain::c1`,
        // while this file gives s1 without a prefix.
        put("Core/chains/Main.json", """{"id": "c1", "name": "Main", "slots": ["s1", "flow::u3"]}""")
    }
    /**
     * A `var` so the restart test can rebuild the tool list over the same files. Each
     * TestProgram.tools call also points `devtool.home` at a new temp folder.
     */
    private var tools = TestProgram.tools(dir)

    @Test
    fun `a plugin creates a scenario through ScenarioService and reads the catalog`() {
        val state = AppState(dir)
        val request = ScenarioRequest(
            name = "Refund", moduleName = "core", folderId = null, externalKey = "SHOP-T12", tags = listOf("#smoke test"),
            steps = listOf(ScenarioStepRequest.Unit("u1"), ScenarioStepRequest.Inline("wait", "back()")),
        )
        // Calls ScenarioService directly rather than going through a tool, and throws if the
        // Result is a failure.
        val id = ScenarioService.createScenario(state, request).getOrThrow()
        val scenario = AppState(dir).store.scenarios.value.single { it.id == id }
        assertEquals(listOf("u1"), scenario.flowIds.take(1))
        // The inline step becomes the second entry of flowIds under an id the service generates,
        // and its label is looked up in `inlines` by that id.
        assertEquals("wait", scenario.inlines.getValue(scenario.flowIds[1]).label)
        // Tag normalization: "#smoke test" loses its hash, is uppercased and has its space
        // replaced, giving SMOKE-TEST.
        assertEquals(listOf("SMOKE-TEST") to "SHOP-T12", scenario.tags to scenario.caseKey)
        // Repeating the same request fails, and the message reports the existing scenario.
        assertTrue(ScenarioService.createScenario(state, request).exceptionOrNull()!!.message!!.contains("already exists"))
        // The request still fails with a new name when the external key is T12.
        assertTrue(ScenarioService.createScenario(state, request.copy(name = "x", externalKey = "T12")).isFailure)
        val catalog = ScenarioService.buildCatalog(state)
        // Only s2 lives in a subfolder, so `checkout` is the only folder in the catalog.
        assertEquals(listOf("checkout"), catalog.folders.map { it.path })
        // Core holds three scenarios: s1, s2, and Refund, which was created with moduleName "core"
        // and is counted under Core.
        assertEquals(3, catalog.scenarios.count { it.moduleName == "Core" })
    }

    @Test
    fun `save_scenario places a new scenario with watchers and a case key, update_scenario adds units`() {
        // Neither the Shop module nor either folder level exists yet. u4 is passed as a watcher
        // with a run limit.
        val args = """{"name": "Refund", "module": "Shop", "folder": "returns/eu", "flowIds": ["u1", "u2"], "watchers": [{"unitId": "u4", "maxRuns": 3}], "externalKey": "APP-T9"}"""
        val reply = call("save_scenario", args)
        // The reply names every folder level it had to create and how many watchers it attached.
        assertTrue(reply.contains("In folder 'returns/eu'. Created folders: 'returns', 'returns/eu'. Linked to case APP-T9. Watchers: 1."), reply)
        val file = File(dir, "Shop/scenarios/returns/eu/Refund.json").readText()
        // Checks the pretty-printed file, with the watcher's fields at a 12-space indent.
        assertTrue(file.contains("\"unitId\": \"u4\",\n            \"maxRuns\": 3") && file.contains("APP-T9"), file)
        // Saving the same arguments again is refused because the name already exists in that
        // folder.
        assertTrue(error("save_scenario", args).contains("already exists in that folder"))
        // Reads the new id out of the reply text after "scenarioId ".
        val id = reply.substringAfter("scenarioId ").substringBefore(" ")
        // flowIds replaces the list in a new order, and an empty watchers array clears the
        // watchers.
        call("update_scenario", """{"scenarioId": "$id", "flowIds": ["u2", "u3", "u1"], "watchers": []}""")
        val saved = AppState(dir).store.scenarios.value.single { it.id == id }
        assertEquals(listOf("u2", "u3", "u1") to emptyList<WatcherEntry>(), saved.flowIds to saved.watchers)
        // u1 is refused as a watcher, while u4 was accepted.
        assertTrue(error("update_scenario", """{"scenarioId": "$id", "watchers": [{"unitId": "u1"}]}""").contains("isn't a watcher"))
    }

    @Test
    fun `update_scenario replays reorders and removals, renames and links a case`() {
        val reply = call("update_scenario", """{"scenarioId": "s1", "name": "Sign in", "flowIds": ["u3", "u1"], "externalKey": "APP-T1"}""")
        // Trace from [u1,u2,u3] to [u3,u1]: u2 is dropped (1 removed), u3 moves ahead of u1 (1
        // moved), nothing new is added, so 3 → 2 steps.
        assertEquals("Updated scenario 'Sign in' (s1): renamed from 'Login'; 3 → 2 steps (0 added, 1 removed, 1 moved); case none → APP-T1.", reply)
        // The rename also renames the file to match the new name, and the old file is gone.
        val file = File(dir, "Core/scenarios/Sign in.json").readText()
        assertTrue(file.contains("\"flowIds\": [\n        \"u3\",\n        \"u1\"\n    ]") && file.contains("APP-T1"), file)
        assertFalse(File(dir, "Core/scenarios/Login.json").exists())
        // An empty externalKey clears the case link, and caseKey reads back as null.
        call("update_scenario", """{"scenarioId": "s1", "externalKey": ""}""")
        assertEquals(null, AppState(dir).store.scenarios.value.single { it.id == "s1" }.caseKey)
        // "bad" is refused as a test case key.
        assertTrue(error("update_scenario", """{"scenarioId": "s2", "externalKey": "bad"}""").contains("isn't a test case key"))
    }

    @Test
    fun `save_chain and update_chain edit slots and refuse a cycle`() {
        // The tier is computed from the call's arguments, and these arguments give CONTROL.
        assertEquals(McpToolTier.CONTROL, tools.single { it.name == "save_chain" }.callTier("""{"name": "N", "slots": [{"flowId": "u1"}]}"""))
        // Nightly nests c1, takes s2 directly and adds unit u1. No module is needed for a chain
        // slot.
        val saved = call("save_chain", """{"name": "Nightly", "module": "Core", "slots": [{"chainId": "c1"}, {"scenarioId": "s2"}, {"flowId": "u1"}]}""")
        val nightly = saved.substringAfter("chainId ").substringBefore(" ")
        // Putting Nightly inside c1 would form the loop c1 → Nightly → c1, so the update is
        // refused.
        assertTrue(error("update_chain", """{"chainId": "c1", "slots": [{"chainId": "$nightly"}]}""").contains("a cycle"))
        call("update_chain", """{"chainId": "$nightly", "name": "Night", "slots": [{"flowId": "u1"}, {"chainId": "c1"}]}""")
        val chain = AppState(dir).store.chains.value.single { it.id == nightly }
        // Slots are stored with a kind prefix in the order given: flow::u1, then chain::c1.
        assertEquals("Night" to listOf("flow::u1", "chain::c1"), chain.name to chain.slots)
        assertTrue(File(dir, "Core/chains/Night.json").isFile)
    }

    @Test
    fun `scenario_folder creates, renames and deletes, moving scenarios to the parent`() {
        // `checkout` already exists, so only `guest` and `eu` are reported as created.
        assertEquals("Created 'guest', 'eu' in Core: 'checkout/guest/eu' is ready.", call("scenario_folder", """{"action": "create", "module": "Core", "folder": "checkout/guest/eu"}"""))
        call("move_scenario", """{"scenarioIds": ["s1"], "module": "Core", "folder": "checkout/guest/eu"}""")
        // Renames only the middle segment. Login, stored under it, moves to the renamed path.
        call("scenario_folder", """{"action": "rename", "module": "Core", "folder": "checkout/guest", "name": "Guests"}""")
        assertTrue(File(dir, "Core/scenarios/checkout/Guests/eu/Login.json").isFile)
        // Both Pay (directly in `checkout`) and Login (two levels down) count as its scenarios and
        // move to the top level.
        assertEquals("Deleted 'checkout'; its 2 scenarios moved to the module's top level.", call("scenario_folder", """{"action": "delete", "module": "Core", "folder": "checkout"}"""))
        assertTrue(File(dir, "Core/scenarios/Pay.json").isFile && !File(dir, "Core/scenarios/checkout").exists())
        // After the delete, neither scenario has a folder; both show null.
        assertEquals(listOf(null, null), AppState(dir).store.scenarios.value.map { it.folder })
        assertEquals("No folder 'nope'.", error("scenario_folder", """{"action": "delete", "module": "Core", "folder": "nope"}"""))
    }

    @Test
    fun `set_tags, project_tags and suite keep tags normalized and strip a deleted one`() {
        // "smoke" and "SMOKE" collapse into one tag and "#nightly run" becomes NIGHTLY-RUN. The
        // reply prints each tag with a leading #.
        assertEquals("Tags of scenario 'Login': none → #SMOKE #NIGHTLY-RUN.", call("set_tags", """{"scenarioId": "s1", "tags": ["smoke", "#nightly run", "SMOKE"]}"""))
        // A locked tag can't be deleted until it is unlocked at the update below.
        call("project_tags", """{"action": "create", "tag": "smoke", "description": "Quick", "locked": true}""")
        // Two items carry SMOKE at this point: s1, tagged just above, and s2 from its file.
        assertTrue(call("suite", """{"action": "create", "name": "Quick", "tags": ["smoke"]}""").contains("it runs 2 scenarios and chains now"))
        // The suite is found case-insensitively ("quick"), then renamed and given a second tag.
        call("suite", """{"action": "update", "name": "quick", "newName": "Fast", "tags": ["smoke", "nightly-run"]}""")
        assertTrue(error("project_tags", """{"action": "delete", "tag": "SMOKE"}""").contains("is locked"))
        call("project_tags", """{"action": "update", "tag": "SMOKE", "locked": false}""")
        // Deleting the tag takes it off s1, s2 and the Fast suite, which gives the counts in the
        // reply.
        assertEquals("Deleted #SMOKE; taken off 2 scenarios and chains and 1 suite.", call("project_tags", """{"action": "delete", "tag": "SMOKE"}"""))
        val state = AppState(dir)
        // s2 had only SMOKE, so its list is now empty, and s1 keeps NIGHTLY-RUN.
        assertEquals(mapOf("s1" to listOf("NIGHTLY-RUN"), "s2" to emptyList()), state.store.scenarios.value.associate { it.id to it.tags })
        assertEquals(listOf(Suite("Fast", listOf("NIGHTLY-RUN"))), state.suites.list.value)
        // SMOKE was the only tag created through project_tags, so the tag store is now empty.
        assertEquals(emptyList<Tag>(), state.tagStore.tags.value)
        call("suite", """{"action": "delete", "name": "fast"}""")
        // Deleting the last suite leaves an empty JSON array in suites.json rather than removing
        // the file.
        assertEquals("[]", compact(File(dir, "suites.json").readText()))
    }

    @Test
    fun `run_preset keeps shared presets in the project and the others on this computer`() {
        // With `shared` left out, the preset is written to the project's run-presets.json (checked
        // below).
        call("run_preset", """{"action": "save", "name": "Nightly", "split": "balanced", "devices": [{"platform": "android", "any": 2}]}""")
        // `shared: false` puts this preset in the file under AppHome instead of the project.
        call("run_preset", """{"action": "save", "name": "Mine", "split": "same", "devices": [{"serial": "emu-1", "platform": "ios"}], "shared": false}""")
        // The preset is found by name case-insensitively ("mine"), and the rename applies to the
        // AppHome file.
        call("run_preset", """{"action": "rename", "name": "mine", "newName": "Desk"}""")
        assertTrue(File(dir, "run-presets.json").readText().contains("Nightly"))
        assertTrue(AppHome.file("run-presets.json").readText().contains("Desk"))
        val listed = compact(call("list_run_presets", "{}"))
        // Devices are summarized as "any 2 android", and each entry carries the command line that
        // runs it.
        assertTrue(listed.contains(""""devices":["any 2 android"]""") && listed.contains("devscenario run . --suite '<suite>' --preset Nightly"), listed)
        call("run_preset", """{"action": "delete", "name": "desk"}""")
        assertEquals(listOf("Nightly"), AppState(dir).runPresetStore.presets.value.map { it.name })
        // The second delete finds nothing.
        assertEquals("No preset 'desk'.", error("run_preset", """{"action": "delete", "name": "desk"}"""))
    }

    @Test
    fun `set_regression saves regression_json and a delete takes the item out`() {
        call("set_regression", """{"items": [{"chainId": "c1"}, {"scenarioId": "s2"}]}""")
        // Regression entries are rendered as kind, name and id.
        assertTrue(compact(call("get_project_structure", "{}")).contains(""""regression":["chain: Main (c1)","scenario: Pay (s2)"]"""))
        call("delete_scenario", """{"scenarioId": "s2"}""")
        // Deleting s2 also removes its regression entry, leaving the chain alone.
        assertEquals(listOf(RegressionItem(RefKind.CHAIN, "c1")), AppState(dir).store.regression.value)
        assertEquals("No chain 'x'. Call get_project_structure.", error("set_regression", """{"items": [{"chainId": "x"}]}"""))
    }

    @Test
    fun `a scenario file changed on disk since the last save is read again, not overwritten`() {
        call("set_tags", """{"scenarioId": "s2", "tags": ["a"]}""")
        // Edits the file behind the store's back and sets its modification time 2 s into the
        // future, so it is newer than the last save.
        File(dir, "Core/scenarios/checkout/Pay.json").apply { writeText(readText().replace("Pay", "Paid")); setLastModified(System.currentTimeMillis() + 2000) }
        call("set_tags", """{"scenarioId": "s2", "tags": ["b"]}""")
        val s2 = AppState(dir).store.scenarios.value.single { it.id == "s2" }
        // The next save keeps the on-disk name "Paid" and applies only the new tag, uppercased to
        // B.
        assertEquals("Paid" to listOf("B"), s2.name to s2.tags)
    }

    @Test
    fun `move_scenario and move_chain keep ids across a restart`() {
        // Shop/web doesn't exist before this call, and both scenarios land in it.
        call("move_scenario", """{"scenarioIds": ["s1", "s2"], "module": "Shop", "folder": "web"}""")
        call("move_chain", """{"chainIds": ["c1"], "module": "Shop"}""")
        assertTrue(File(dir, "Shop/scenarios/web/Pay.json").isFile && File(dir, "Shop/chains/Main.json").isFile)
        // Rebuilding the tool list reloads everything from disk, as a restart would, so the ids
        // checked below must come from the moved files.
        tools = TestProgram.tools(dir)
        val structure = compact(call("get_project_structure", "{}"))
        // Steps are shown as the unit file's base name with its id.
        assertTrue(structure.contains(""""scenarioId":"s1","name":"Login","folder":"web","steps":["login (u1)","pay (u2)","home (u3)"]"""), structure)
        assertTrue(structure.contains(""""chainId":"c1","name":"Main","slots":["scenario: Login (s1)","unit: home (u3)"]"""), structure)
        // An unknown id is reported in an error that starts with the argument name.
        assertTrue(error("move_chain", """{"chainIds": ["c2"], "module": "Shop"}""").startsWith("Unknown chainIds"))
    }

    @Test
    fun `delete_scenario and delete_chain are refused while a chain uses them, force detaches`() {
        // Outer nests c1, so c1 itself is now used by a chain.
        call("save_chain", """{"name": "Outer", "slots": [{"chainId": "c1"}]}""")
        // s1 is a slot of Main, so a plain delete is refused and names the chain.
        assertTrue(error("delete_scenario", """{"scenarioId": "s1"}""").contains("chain 'Main' (c1)"))
        call("delete_scenario", """{"scenarioId": "s1", "force": true}""")
        assertTrue(error("delete_chain", """{"chainId": "c1"}""").contains("nested in chain 'Outer'"))
        // With force, c1 is detached from Outer and its file is deleted.
        call("delete_chain", """{"chainId": "c1", "force": true}""")
        // Only Outer is left, and its single slot was removed, leaving an empty list.
        assertEquals(listOf(emptyList<String>()), AppState(dir).store.chains.value.map { it.slots })
        assertFalse(File(dir, "Core/chains/Main.json").exists() || File(dir, "Core/scenarios/Login.json").exists())
    }

    /**
     * Fails the test if the tool reports an error, with the reply as the assertion message, and
     * returns the reply text.
     */
    private fun call(tool: String, args: String): String = TestProgram.call(tools, tool, args).also { assertFalse(it.isError, it.text()) }.text()

    /**
     * The reverse of `call`: fails unless the tool reports an error, and returns the error text
     * for message checks.
     */
    private fun error(tool: String, args: String): String = TestProgram.call(tools, tool, args).also { assertTrue(it.isError, it.text()) }.text()
}
