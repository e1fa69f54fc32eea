package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The groups this phone belongs to: the current one, the others it has joined,
 * the ones it founded and their pins. All of it is kept in the [Vault].
 */
object Groups {

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    private data class Saved(
        val code: String? = null,
        val name: String? = null,
        val others: List<SavedGroup> = emptyList(),
        val founded: Set<String> = emptySet(),
        /** The pins of each group, by its code. */
        val pins: Map<String, String> = emptyMap(),
    )

    private fun groupsFrom(a: JSONArray): List<SavedGroup> =
        (0 until a.length()).map(a::getJSONObject).map { SavedGroup(it.optString("name", "Group"), it.optString("code")) }

    /** The last state read or written, so the vault is not opened on every call. */
    private var cache: Saved? = null

    @Synchronized
    private fun saved(c: Context): Saved {
        // Get the cached data
        cache?.let { return it }

        val p = prefs(c)

        // Everything is kept in the vault
        val bs = Vault.get(c, "groups")

        // Read the fields of the saved groups
        val vaulted = bs?.let { raw ->
            runCatching {
                val o = JSONObject(String(raw))
                // A missing "others" or "founded" array makes the whole record unreadable, which
                // falls back to the plain preferences. A missing "pins" object just gives no pins.
                Saved(
                    o.optString("code").ifEmpty { null },
                    o.optString("name").ifEmpty { null },
                    groupsFrom(o.getJSONArray("others")),
                    o.getJSONArray("founded").let { f -> (0 until f.length()).map(f::getString).toSet() },
                    o.optJSONObject("pins")?.let { m -> m.keys().asSequence().associateWith(m::getString) } ?: emptyMap(),
                )
            }.getOrNull()
        }
        // Older installs kept the groups in plain preferences
        val s = vaulted
            ?: Saved(
                p.getString("code", null),
                p.getString("groupName", null),
                runCatching { groupsFrom(JSONArray(p.getString("groups", "[]"))) }.getOrDefault(emptyList()),
                p.getStringSet("found", emptySet())!!.toSet(),
            )

        // The vault holds groups we could not read: neither cache nor overwrite them
        if (vaulted == null && c.getSharedPreferences("vault", 0).contains("groups")) return s

        cache = s
        // Plain preference keys are copied into the vault. They are removed only once the vault
        // reads back, so a failed put keeps the plain copy for the next try.
        if (p.contains("code") || p.contains("groups") || p.contains("found")) {
            write(c, s)
            if (Vault.get(c, "groups") != null) {
                p.edit().remove("code").remove("groupName").remove("groups").remove("found").apply()
            }
        }
        return s
    }

    @Synchronized
    private fun write(c: Context, s: Saved) {
        // This is compared against the cache before the cache is replaced, so only an actual
        // change of code is noted.
        if (s.code != cache?.code) DebugTools.noteCode(s.code)
        cache = s
        val enc = JSONObject()
            .put("code", s.code ?: "")
            .put("name", s.name ?: "")
            .put("others", org.json.JSONArray(s.others.map { JSONObject().put("name", it.name).put("code", it.code) }))
            .put("founded", JSONArray(s.founded.toList()))
            .put("pins", JSONObject(s.pins))
            .toString().toByteArray()
        Vault.put(c, "groups", enc)
    }

    // ---- the current group ----

    fun code(c: Context): String? = saved(c).code

    fun current(c: Context): SavedGroup? = saved(c).let { s -> s.code?.let { SavedGroup(s.name ?: "Group", it) } }

    /**
     * Entries with an empty code, or equal to the current code, are never returned.
     */
    fun others(c: Context): List<SavedGroup> =
        saved(c).let { s -> s.others.filter { it.code.isNotEmpty() && it.code != s.code } }

    /** Put [g] first among the other groups, keeping at most 20 of them. */
    @Synchronized
    private fun remember(c: Context, g: SavedGroup) {
        val s = saved(c)
        // The others already exclude the current group and empty codes. The list is capped at 20
        // with the newest first, so the oldest entries drop off.
        val rest = others(c).filter { it.code != g.code }
        write(c, s.copy(others = (listOf(g) + rest).take(20)))
    }

    /** The current group, if any, followed by the others. */
    fun all(c: Context): List<SavedGroup> = listOfNotNull(current(c)) + others(c)

    /** The saved group with this [code], if any. */
    fun find(c: Context, code: String?): SavedGroup? {
        if (code == null) return null
        return all(c).find { it.code == code }
    }

    /** Save our own [name] and make [g] the current group. */
    @Synchronized
    fun setUp(c: Context, name: String, g: SavedGroup) {
        prefs(c).edit().putString("name", name).apply() // Our own name
        joining(c, g)
        // This re-reads the saved state so the pins written by joining are kept.
        write(c, saved(c).copy(code = g.code, name = g.name))
    }

    /** The group coded [old] now goes by [new]: update the current code and any saved entry. */
    @Synchronized
    fun replaceCode(c: Context, old: String, new: String) {
        val s = saved(c)
        val code = if (s.code == old) new else s.code
        val others = s.others.map { if (it.code == old) it.copy(code = new) else it }
        val founded = if (old in s.founded) s.founded - old + new else s.founded
        val pins = s.pins[old]?.let { s.pins - old + (new to it) } ?: s.pins
        write(c, s.copy(code = code, others = others, founded = founded, pins = pins))
    }

    /**
     * Move from [old] to [now], if [now] is a saved group: it becomes current when
     * [old] was, and [old] is dropped from the others.
     */
    @Synchronized
    fun follow(c: Context, old: String, now: String) {
        val s = saved(c)
        // If [now] is neither current nor among the others, nothing changes.
        val g = find(c, now) ?: return
        val code = if (s.code == old) g.code else s.code
        val name = if (s.code == old) g.name else s.name
        write(c, s.copy(code = code, name = name, others = s.others.filter { it.code != old }))
    }

    /**
     * Point the phone at [g]. Its current group is remembered first, so it can be
     * tuned back to later, and the mesh is told to switch.
     */
    @Synchronized
    fun switchTo(c: Context, g: SavedGroup) {
        // Take in the pins of the group we are joining
        joining(c, g)
        // Remember which group we just left
        current(c)?.let { remember(c, it) }
        // Write the code of the new group
        write(c, saved(c).copy(code = g.code, name = g.name))
        MeshEngine.switchGroup(g.code)
    }

    /**
     * Forget [code] for good and return the current group afterwards: the first
     * other one, if any, when [code] was current.
     */
    @Synchronized
    fun forget(c: Context, code: String): SavedGroup? {
        val s = saved(c)
        // If the current group is forgotten, the first other one becomes current and leaves the
        // others. For example, with current A and others [B, C], forgetting A gives current B and
        // others [C].
        val next = if (s.code == code) others(c).firstOrNull() else current(c)
        write(
            c,
            s.copy(
                code = next?.code, name = next?.name,
                others = others(c).filter { it.code != code && it.code != next?.code },
                founded = s.founded - code,
                // Forgetting a group also drops its pins.
                pins = s.pins - code,
            ),
        )

        return next
    }

    // ---- groups we founded ----

    fun founded(c: Context): Set<String> = saved(c).founded

    /**
     * This replaces the whole set rather than adding to it.
     */
    @Synchronized
    fun setFounded(c: Context, codes: Set<String>) = write(c, saved(c).copy(founded = codes))

    /** The pins saved for [code], or "" when there are none. */
    fun pins(c: Context, code: String): String = saved(c).pins[code] ?: ""

    /**
     * Let [Invite.joinPins] combine the saved pins with those of [g], given the
     * codes of all known groups, and save the result if it changed.
     */
    @Synchronized
    private fun joining(c: Context, g: SavedGroup) {
        val s = saved(c)
        val pins = Invite.joinPins(s.pins, all(c).map { it.code }, g.code, g.pins)
        // The vault write is skipped when the merge leaves the pins unchanged.
        if (pins != s.pins) write(c, s.copy(pins = pins))
    }

    fun readInvite(link: String): SavedGroup? =
        Invite.parse(link)?.let { (name, code) -> SavedGroup(name, code, Invite.pins(link)) }
}
