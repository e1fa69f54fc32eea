package it.blackout.desktop

import it.blackout.mesh.MainActivity
import it.blackout.mesh.Message
import it.blackout.mesh.ReadMarks
import it.blackout.mesh.SavedGroup

/**
 * While the group's chat is shown, marks the group read up to its newest message.
 */
fun markGroupRead(onGroupChat: Boolean, all: List<Message>, group: SavedGroup, activity: MainActivity) {
    if (!onGroupChat) return
    // Takes the last message for the group in list order. When the group has none, nothing is
    // marked.
    all.lastOrNull { it.group == group.code }?.let { ReadMarks.markRead(activity, group.code, it.ts) }
}
