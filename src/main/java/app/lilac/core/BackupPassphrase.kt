package app.lilac.core

/**
 * Passphrase helpers: normalization and the minimum word-count rule.
 */
object BackupPassphrase {
    /**
     * Words are counted after normalize, so extra spaces never add words.
     */
    const val MIN_WORDS = 4

    /** Trim and collapse inner whitespace runs to single spaces, so typing is forgiving. */
    fun normalize(passphrase: String): String =
        passphrase.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    fun wordCount(passphrase: String): Int {
        val n = normalize(passphrase)
        // "".split(' ') yields one empty element, so an empty phrase needs the explicit 0.
        return if (n.isEmpty()) 0 else n.split(' ').size
    }

    /** A human problem with the passphrase, or null when it's acceptable. */
    fun problem(passphrase: String): String? =
        if (wordCount(passphrase) >= MIN_WORDS) null
        else "Use at least $MIN_WORDS words — a short phrase is easy to guess."
}
