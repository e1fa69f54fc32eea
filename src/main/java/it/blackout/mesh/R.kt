/*
 * Resolves the integer drawable ids in `drawable` to their resource file paths. `path` subtracts
 * one from an id and indexes `paths`, so the nth constant must name the nth array entry. Adding or
 * removing a resource means editing both lists at the same spot and renumbering every later id.
 * Any id outside 1..62, including 0 or a negative value, makes `path` throw an index-out-of-bounds
 * exception rather than return null.
 */
package it.blackout.mesh

/**
 * Drawable ids, each paired with its resource file; [path] maps an id back to that file.
 */
object R {

    /**
     * Holds 62 entries, one per id. Most are XML files under drawable, but the launcher foreground
     * and the logo are PNGs under drawable-nodpi, so callers cannot assume one folder or
     * extension.
     */
    private val paths = arrayOf(
        "drawable/ic_add.xml",
        "drawable/ic_arrow_back.xml",
        "drawable/ic_arrow_upward.xml",
        "drawable/ic_auto_awesome.xml",
        "drawable/ic_battery_full.xml",
        "drawable/ic_block.xml",
        "drawable/ic_bluetooth.xml",
        "drawable/ic_bolt.xml",
        "drawable/ic_chat.xml",
        "drawable/ic_check.xml",
        "drawable/ic_check_circle.xml",
        "drawable/ic_chevron_left.xml",
        "drawable/ic_chevron_right.xml",
        "drawable/ic_close.xml",
        "drawable/ic_content_copy.xml",
        "drawable/ic_delete.xml",
        "drawable/ic_download.xml",
        "drawable/ic_expand_more.xml",
        "drawable/ic_group.xml",
        "drawable/ic_help.xml",
        "drawable/ic_home.xml",
        "drawable/ic_house.xml",
        "drawable/ic_image.xml",
        "drawable/ic_key.xml",
        "drawable-nodpi/ic_launcher_foreground.png",
        "drawable/ic_link.xml",
        "drawable/ic_list.xml",
        "drawable/ic_location_on.xml",
        "drawable/ic_lock.xml",
        "drawable/ic_logout.xml",
        "drawable/ic_map.xml",
        "drawable/ic_medical_services.xml",
        "drawable/ic_message_circle_question.xml",
        "drawable/ic_mic.xml",
        "drawable/ic_more_horiz.xml",
        "drawable/ic_my_location.xml",
        "drawable/ic_navigation.xml",
        "drawable/ic_notifications.xml",
        "drawable/ic_pause.xml",
        "drawable/ic_person.xml",
        "drawable/ic_photo_camera.xml",
        "drawable/ic_play_arrow.xml",
        "drawable/ic_public.xml",
        "drawable/ic_qr_code_2.xml",
        "drawable/ic_remove.xml",
        "drawable/ic_reply.xml",
        "drawable/ic_route.xml",
        "drawable/ic_schedule.xml",
        "drawable/ic_settings.xml",
        "drawable/ic_settings_input_antenna.xml",
        "drawable/ic_share.xml",
        "drawable/ic_shield.xml",
        "drawable/ic_sos.xml",
        "drawable/ic_swap_horiz.xml",
        "drawable/ic_verified_user.xml",
        "drawable/ic_visibility_off.xml",
        "drawable/ic_water_drop.xml",
        "drawable/ic_wifi.xml",
        "drawable-nodpi/logo.png",
        "drawable/shortcut_chat.xml",
        "drawable/shortcut_help.xml",
        "drawable/shortcut_safe.xml",
    )

    /** Ids start at 1, in the same order as [paths]. */
    object drawable {
        // Worked example: `path(1)` reads `paths[0]`, which is "drawable/ic_add.xml".
        const val ic_add = 1
        const val ic_arrow_back = 2
        const val ic_arrow_upward = 3
        const val ic_auto_awesome = 4
        const val ic_battery_full = 5
        const val ic_block = 6
        const val ic_bluetooth = 7
        const val ic_bolt = 8
        const val ic_chat = 9
        const val ic_check = 10
        const val ic_check_circle = 11
        const val ic_chevron_left = 12
        const val ic_chevron_right = 13
        const val ic_close = 14
        const val ic_content_copy = 15
        const val ic_delete = 16
        const val ic_download = 17
        const val ic_expand_more = 18
        const val ic_group = 19
        const val ic_help = 20
        const val ic_home = 21
        const val ic_house = 22
        const val ic_image = 23
        const val ic_key = 24
        // Id 25 reads `paths[24]`, which is the PNG in drawable-nodpi, not an XML file like its
        // neighbours.
        const val ic_launcher_foreground = 25
        const val ic_link = 26
        const val ic_list = 27
        const val ic_location_on = 28
        const val ic_lock = 29
        const val ic_logout = 30
        const val ic_map = 31
        const val ic_medical_services = 32
        const val ic_message_circle_question = 33
        const val ic_mic = 34
        const val ic_more_horiz = 35
        const val ic_my_location = 36
        const val ic_navigation = 37
        const val ic_notifications = 38
        const val ic_pause = 39
        const val ic_person = 40
        const val ic_photo_camera = 41
        const val ic_play_arrow = 42
        const val ic_public = 43
        const val ic_qr_code_2 = 44
        const val ic_remove = 45
        const val ic_reply = 46
        const val ic_route = 47
        const val ic_schedule = 48
        const val ic_settings = 49
        const val ic_settings_input_antenna = 50
        const val ic_share = 51
        const val ic_shield = 52
        const val ic_sos = 53
        const val ic_swap_horiz = 54
        const val ic_verified_user = 55
        const val ic_visibility_off = 56
        const val ic_water_drop = 57
        const val ic_wifi = 58
        // Id 59 reads `paths[58]`, which is "drawable-nodpi/logo.png".
        const val logo = 59
        const val shortcut_chat = 60
        const val shortcut_help = 61
        // This is the highest id and matches the array's last index, 61. Calling `path` with 63 or
        // more throws.
        const val shortcut_safe = 62
    }

    /** The resource file of a [drawable] id. */
    fun path(id: Int): String = paths[id - 1]
}
