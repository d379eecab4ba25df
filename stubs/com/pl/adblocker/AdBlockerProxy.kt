// Replacement for the ad-block plugin's entry class (outside code, delivered as the PluginAdblock
// module), with the members of the app's AdBlocker that the app calls. The user's own rules live in
// files/adblocker/patterns.ini (the app edits that file); the served list holds each filter
// library's rules under a `[Name]` line (AdblockLibray's names), kept in files/adblocker/libraries/,
// and only the libraries chosen last (update; none chosen means all) block. `||host^`-style and
// plain rules match requests, `@@` rules except, and the generic `##` rules are the element-hiding
// selectors. Like the real module's code, it can't be had before the module is installed.
package com.pl.adblocker

import android.app.Application
import com.android.vending.splitinstall.PlayStoreSplitDelivery
import com.zendarel.sharkbrowser.pluginmanagement.api.AdBlockUpdateListener
import com.zendarel.sharkbrowser.pluginmanagement.api.AdBlocker
import java.io.File

class AdBlockerProxy : AdBlocker {
    private var patterns: File? = null
    private var served = ""
    private var enabled = true
    private var listener: AdBlockUpdateListener? = null
    @Volatile private var blocking: List<Regex> = emptyList()
    @Volatile private var exceptions: List<Regex> = emptyList()
    @Volatile private var selectors: List<String> = emptyList()

    init {
        check(PlayStoreSplitDelivery.isInstalled("PluginAdblock")) { "PluginAdblock is not installed" }
    }

    override fun init(context: Application) {
        val file = File(context.filesDir, "adblocker/patterns.ini")
        patterns = file
        merge(file)
        val chosen = File(file.parentFile, "libraries.chosen").let { if (it.exists()) it.readLines().filter { l -> l.isNotBlank() } else emptyList() }
        val libraries = File(file.parentFile, "libraries").listFiles().orEmpty().filter { chosen.isEmpty() || it.nameWithoutExtension in chosen }
        val lines = (listOf(file) + libraries).filter { it.exists() }.flatMap { it.readLines() }.map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("!") && !it.startsWith("[") }
        selectors = lines.filter { it.startsWith("##") }.map { it.substring(2) }
        val rules = lines.filter { !it.contains("##") && !it.contains("#@#") }
        exceptions = rules.filter { it.startsWith("@@") }.map { toRegex(it.substring(2)) }
        blocking = rules.filter { !it.startsWith("@@") }.map { toRegex(it) }
    }

    /** The served list's rules (the list's text), merged into the rule file at the next init. */
    override fun addAdLiabary(url: String) {
        served = url
        patterns?.let { merge(it) }
    }

    /** A library's rules replace its file; rules above any `[Name]` line join the rule file. */
    private fun merge(file: File) {
        file.parentFile?.mkdirs()
        val have = if (file.exists()) file.readLines().toSet() else emptySet()
        val sections = linkedMapOf<String, MutableList<String>>("" to mutableListOf())
        var library = ""
        served.lines().filter { it.isNotBlank() }.forEach { line ->
            val name = Regex("^\\[(\\w+)]$").find(line.trim())?.groupValues?.get(1)
            if (name != null) library = name.also { sections[it] = mutableListOf() } else sections.getValue(library) += line
        }
        file.appendText(sections.getValue("").filter { it !in have }.joinToString("") { "$it\n" })
        sections.filterKeys { it.isNotEmpty() }.forEach { (name, rules) ->
            File(file.parentFile, "libraries/$name.txt").apply { parentFile.mkdirs() }.writeText(rules.joinToString("") { "$it\n" })
        }
        served = ""
    }

    /** Keeps which libraries were chosen, then rereads the rules. */
    override fun update(context: Application, adLibrays: List<String>) {
        File(context.filesDir, "adblocker/libraries.chosen").apply { parentFile?.mkdirs() }.writeText(adLibrays.joinToString("\n"))
        init(context)
    }

    override fun setUpdateListener(listener: AdBlockUpdateListener) { this.listener = listener }

    override fun removeListenr() { listener = null }

    override fun setEnable(context: Application, enable: Boolean) { enabled = enable }

    override fun matches(url: String, referrer: String, requestor: String?): Boolean =
        enabled && blocking.any { it.containsMatchIn(url) } && exceptions.none { it.containsMatchIn(url) }

    override fun getElementHidingSelectors(): List<String> = if (enabled) selectors else emptyList()

    /** `||` anchors at a host label, `|` at an end, `^` is a separator, `*` anything; options after `$` are left out. */
    private fun toRegex(rule: String): Regex {
        var body = rule.substringBefore('$')
        val sb = StringBuilder()
        if (body.startsWith("||")) { sb.append("^[a-z]+://([^/?#]*\\.)?"); body = body.substring(2) }
        else if (body.startsWith("|")) { sb.append("^"); body = body.substring(1) }
        val end = body.endsWith("|") && body.length > 1
        if (end) body = body.dropLast(1)
        body.forEach { c ->
            when (c) {
                '*' -> sb.append(".*")
                '^' -> sb.append("([^\\w.%-]|$)")
                else -> sb.append(Regex.escape(c.toString()))
            }
        }
        if (end) sb.append("$")
        return Regex(sb.toString(), RegexOption.IGNORE_CASE)
    }
}
