/*
 * Names the phases of sending or receiving a file, with status or error text where a phase carries
 * it.
 */
package app.lilac.app

/** Lilac-to-Lilac file transfer state. */
sealed interface TransferState {
    data object Idle : TransferState
    data class Sending(val status: String) : TransferState
    data class Receiving(val link: String?, val status: String) : TransferState
    data object SendDone : TransferState
    data object ReceiveDone : TransferState
    data class Failed(val detail: String) : TransferState
}
