package app.lilac.core

/** The current user's mailbox identity plus whether it was restored rather than freshly created. */
class Mailbox(val identity: Identity, val restored: Boolean)
