package app.lilac.app

import app.lilac.core.HttpRelayApi
import app.lilac.core.TransferTicket

/** Uploads the sealed blob to the relay the ticket names, addressed by the ticket's box. */
internal suspend fun depositTransfer(ticket: TransferTicket, sealed: ByteArray) {
    // A new HttpRelayApi is built per call; none is shared between deposits.
    HttpRelayApi().deposit(ticket.relay, ticket.box, sealed)
}
