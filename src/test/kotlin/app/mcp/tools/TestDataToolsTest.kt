/*
 * Tests the app profile, param profile, translation, selection and deletion tools through the
 * program's tool list on a temp project. `ok` and `refused` assert the error flag and return the
 * reply text. `data` parses get_test_data as JSON, and `file` reads the saved project files, so
 * results are checked both in replies and on disk. Names of profiles, apps and languages are
 * matched case-insensitively, and apps can be given by name or prefix.
 */
package app.mcp.tools

import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/** The profile, translation, selection and deletion jobs, through the program's tool list. */
class TestDataToolsTest {
    private val project = createTempDirectory("project").toFile()
    private val tools = TestProgram.tools(project)

    private fun McpToolResult.text() = (content.single() as McpContent.Text).text

    private fun ok(name: String, arguments: String): String =
        TestProgram.call(tools, name, arguments).also { assertFalse(it.isError, it.text()) }.text()

    private fun refused(name: String, arguments: String): String =
        TestProgram.call(tools, name, arguments).also { assertTrue(it.isError, it.text()) }.text()

    private fun file(name: String) = File(project, name).readText()

    private fun data(arguments: String) = Json.parseToJsonElement(ok("get_test_data", arguments)).jsonObject

    /**
     * Refers to the app by prefix and then by name, and to languages by name and then by code.
     */
    private fun shopWithGerman() {
        ok("add_translation_app", """{"name":"Shop","prefix":"shop"}""")
        ok("add_translation_language", """{"app":"shop","language":"English"}""")
        ok("add_translation_language", """{"app":"Shop","language":"de"}""")
    }

    @Test
    fun `app profiles are saved, listed and kept in the project`() {
        ok("save_app_profile", """{"name":"Shop","androidPackageId":"com.shop","iosAppId":"com.shop.ios"}""")
        // "shop" matches the existing Shop: the Android id is replaced, and the iOS id, not given
        // here, is kept.
        ok("save_app_profile", """{"name":"shop","androidPackageId":"com.shop.qa"}""")
        refused("save_app_profile", """{"name":"  "}""")
        val listed = ok("list_app_profiles", "{}")
        assertTrue(listed.contains("\"androidPackageId\": \"com.shop.qa\"") && listed.contains("\"iosAppId\": \"com.shop.ios\""), listed)
        assertTrue(file("app-profiles.json").contains("com.shop.qa"))
    }

    @Test
    fun `param profiles keep their values and refuse bad keys`() {
        ok("save_param_profile", """{"name":"dev","params":{"user":"ann","pin":"1234"}}""")
        // "Dev" merges into dev: a null value removes pin, and city is added.
        ok("save_param_profile", """{"name":"Dev","params":{"pin":null,"city":"Tbilisi"}}""")
        // A key that starts with a digit is refused.
        refused("save_param_profile", """{"name":"dev","params":{"1st":"x"}}""")
        // The filter is case-insensitive, so "CIT" matches city only.
        val listed = ok("list_param_profiles", """{"keyContains":"CIT"}""")
        assertTrue(listed.contains("\"city\": \"Tbilisi\"") && !listed.contains("user") && !listed.contains("pin"), listed)
        // The saved key list keeps insertion order without the removed pin: user, then city.
        assertTrue(Regex("\"keys\": \\[\\s*\"user\",\\s*\"city\"\\s*]").containsMatchIn(file("param-profiles.json")), file("param-profiles.json"))
    }

    @Test
    fun `translation apps, languages and keys are added and set`() {
        shopWithGerman()
        // The prefix `shop` is already taken by Shop.
        refused("add_translation_app", """{"name":"Other","prefix":"shop"}""")
        // German is already in the app, added earlier under its code de.
        refused("add_translation_language", """{"app":"shop","language":"German"}""")
        refused("add_translation_language", """{"app":"shop","language":"Klingon"}""")
        // With one app, `app` can be left out. English maps to en.
        ok("add_translation_keys", """{"keys":{"welcome":{"English":"Welcome","de":"Willkommen"},"bye":{"en":"Bye"}}}""")
        // add_translation_keys refuses keys that already exist. Changes go through
        // set_translations instead.
        assertTrue(refused("add_translation_keys", """{"keys":{"welcome":{"en":"Hi"}}}""").contains("Already in 'Shop': welcome"))
        // fr isn't one of the app's languages, and the error lists the ones it has.
        assertTrue(refused("set_translations", """{"keys":{"bye":{"fr":"Salut"}}}""").contains("languages: en (English), de (German)"))
        // A null value removes welcome's German text, and set_translations may also create the new
        // key cart.
        ok("set_translations", """{"app":"shop","keys":{"welcome":{"German":null},"cart":{"de":"Warenkorb"}}}""")
        val keys = data("""{"translationApp":"shop"}""")["translationApps"]!!.jsonArray.single().jsonObject["keys"]
        assertEquals("""{"welcome":{"en":"Welcome"},"bye":{"en":"Bye"},"cart":{"de":"Warenkorb"}}""", keys.toString())
        assertTrue(file("translations.json").contains("Warenkorb"))
    }

    @Test
    fun `select_active chooses the profiles and a translation language`() {
        ok("save_app_profile", """{"name":"Shop","androidPackageId":"com.shop"}""")
        ok("save_param_profile", """{"name":"dev","params":{"user":"ann"}}""")
        shopWithGerman()
        // Each name is matched case-insensitively.
        ok("select_active", """{"appProfile":"shop","paramProfile":"DEV","language":"German"}""")
        refused("select_active", """{"language":"French"}""")
        ok("save_app_profile", """{"name":"Other","androidPackageId":"com.other"}""")
        // The unknown param profile fails the whole call, so Shop stays the active app profile.
        refused("select_active", """{"appProfile":"Other","paramProfile":"nope"}""")
        assertTrue(Regex("\"Shop\"[^}]*\"active\": true").containsMatchIn(ok("list_app_profiles", "{}")))
        val data = ok("get_test_data", "{}")
        assertTrue(data.contains("\"activeLanguage\": \"de\""), data)
        // Two items are active: the app profile and the param profile.
        assertEquals(2, Regex("\"active\": true").findAll(data).count(), data)
    }

    @Test
    fun `get_test_data lists every kind of test data with the reference syntax`() {
        ok("save_param_profile", """{"name":"dev","params":{"userName":"ann","city":"Tbilisi"}}""")
        File(project, "device-config-profiles.json").writeText("""[{"id":"d1","name":"Dark mode"}]""")
        // "user" matches userName, so the city value is filtered out.
        val data = ok("get_test_data", """{"keyContains":"user"}""")
        assertTrue(data.contains("howToReference") && data.contains("\"userName\": \"ann\"") && !data.contains("Tbilisi"), data)
        assertTrue(data.contains("\"name\": \"Dark mode\""), data)
    }

    @Test
    fun `delete_test_data deletes each kind`() {
        ok("save_app_profile", """{"name":"Shop"}""")
        ok("save_param_profile", """{"name":"dev","params":{"a":"1","b":"2"}}""")
        ok("save_param_profile", """{"name":"qa","params":{}}""")
        shopWithGerman()
        ok("add_translation_app", """{"name":"Bank","prefix":"bank"}""")
        ok("add_translation_keys", """{"app":"shop","keys":{"welcome":{"de":"Willkommen"},"bye":{"en":"Bye"}}}""")
        refused("delete_test_data", """{"kind":"appProfile","target":"Nope"}""")
        // paramKeys without `items` is refused.
        refused("delete_test_data", """{"kind":"paramKeys","target":"dev"}""")
        assertEquals("Deleted app profile 'Shop'.", ok("delete_test_data", """{"kind":"appProfile","target":"shop"}"""))
        assertEquals("Removed 1 keys from 'dev'.", ok("delete_test_data", """{"kind":"paramKeys","target":"dev","items":["a"]}"""))
        ok("delete_test_data", """{"kind":"paramProfile","target":"qa"}""")
        // German is given by name and reported by its code.
        assertEquals("Removed de from 'Shop'.", ok("delete_test_data", """{"kind":"translationLanguage","target":"shop","items":["German"]}"""))
        ok("delete_test_data", """{"kind":"translationKeys","target":"shop","items":["bye"]}""")
        ok("delete_test_data", """{"kind":"translationApp","target":"bank"}""")
        val data = data("{}")
        assertEquals("[]", data["appProfiles"].toString())
        val dev = data["paramProfiles"]!!.jsonArray.single().jsonObject
        assertEquals("dev" to """{"b":"2"}""", dev["name"]!!.jsonPrimitive.content to dev["params"].toString())
        val shop = data["translationApps"]!!.jsonArray.single().jsonObject
        // welcome had only English text through add_translation_keys here, yet shows empty once en
        // is the only language left.
        assertEquals("""["en (English)"] {"welcome":{}}""", "${shop["languages"]} ${shop["keys"]}")
    }
}
