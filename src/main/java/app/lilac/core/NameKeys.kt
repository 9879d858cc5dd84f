package app.lilac.core

/**
 * Storage keys for display names and nicknames.
 */
object NameKeys {
    /** This phone's own display name. */
    const val MY_NAME = "lilac_my_name_v1"

    /** Name the contact shared with us. */
    fun receivedName(box: String): String = "lilac_peer_name_v1:$box"

    /** Private name you chose for them. */
    fun nickname(box: String): String = "lilac_peer_nick_v1:$box"
}
