package app.lilac.core

import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.crypto.MnemonicException

/**
 * The twelve-word recovery phrase: the 16-byte seed as BIP39 English words.
 */
object RecoveryPhrase {

    private const val WORDS = 12

    /** The twelve words for a 16-byte [entropy]. */
    fun fromEntropy(entropy: ByteArray): List<String> {
        require(entropy.size == 16) { "A recovery seed is 16 bytes, got ${entropy.size}" }
        return MnemonicCode.INSTANCE.toMnemonic(entropy)
    }

    /** Typed text to words: case and extra whitespace are ignored. */
    fun split(text: String): List<String> =
        text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** The seed behind [words]; a bad phrase is an [InvalidPhrase] with a human message. */
    fun toEntropy(words: List<String>): ByteArray {
        // Checked here because the word list also accepts 15- to 24-word phrases.
        if (words.size != WORDS) {
            throw InvalidPhrase("A recovery phrase is twelve words; you entered ${words.size}.")
        }
        try {
            return MnemonicCode.INSTANCE.toEntropy(words)
        } catch (e: MnemonicException.MnemonicWordException) {
            throw InvalidPhrase("\"${e.badWord}\" isn't a recovery phrase word. Check its spelling.")
        } catch (e: MnemonicException.MnemonicChecksumException) {
            throw InvalidPhrase("These words don't make a valid phrase. Check their order and spelling.")
        } catch (e: MnemonicException.MnemonicLengthException) {
            throw InvalidPhrase("A recovery phrase is twelve words; you entered ${words.size}.")
        }
    }
}
