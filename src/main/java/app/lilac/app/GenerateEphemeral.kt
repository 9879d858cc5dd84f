/*
 * Produces a new Identity by delegating to TinkIdentityFactory.generate, with no other setup.
 */
package app.lilac.app

import app.lilac.core.Identity
import app.lilac.core.TinkIdentityFactory

internal suspend fun generateEphemeral(): Identity = TinkIdentityFactory.generate()
