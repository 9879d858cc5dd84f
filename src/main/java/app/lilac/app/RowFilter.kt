package app.lilac.app

/** Category filter for the conversation list. */
enum class RowFilter { All, People, Official }
