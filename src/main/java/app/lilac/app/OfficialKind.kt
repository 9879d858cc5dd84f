/*
 * Tells organisation channels apart from individual business contacts.
 */
package app.lilac.app

enum class OfficialKind { Org, Biz }
