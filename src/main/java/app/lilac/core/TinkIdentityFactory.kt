package app.lilac.core

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePrivateKey
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.signature.Ed25519Parameters
import com.google.crypto.tink.signature.Ed25519PrivateKey
import com.google.crypto.tink.signature.Ed25519PublicKey
import com.google.crypto.tink.signature.SignatureConfig
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import com.google.crypto.tink.util.Bytes
import com.google.crypto.tink.util.SecretBytes
import java.security.SecureRandom

/**
 * Identities as Tink JSON keysets: an HPKE (X25519, HKDF-SHA256, AES-256-GCM) keyset for
 * sealing and an Ed25519 keyset for signing.
 *
 * [fromSeed] is deterministic: the same 16-byte seed always gives byte-identical keysets, so a
 * recovery phrase or backup brings back the same identity and Lilac ID.
 */
object TinkIdentityFactory : IdentityFactory {

    private const val SEED_BYTES = 16

    // Fixed ids keep the keysets a pure function of the seed; with no key prefix they never
    // appear in ciphertexts or signatures.
    private const val HPKE_KEY_ID = 1
    private const val SIGN_KEY_ID = 2

    private val rng = SecureRandom()

    private val hpkeParameters: HpkeParameters

    init {
        // Key serialization and primitives are found through this registration.
        HybridConfig.register()
        SignatureConfig.register()
        hpkeParameters = HpkeParameters.builder()
            .setVariant(HpkeParameters.Variant.NO_PREFIX)
            .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
            .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
            .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
            .build()
    }

    override fun newSeedEntropy(): ByteArray = ByteArray(SEED_BYTES).also { rng.nextBytes(it) }

    override fun fromSeed(entropy: ByteArray): Identity {
        require(entropy.size == SEED_BYTES) { "A recovery seed is $SEED_BYTES bytes, got ${entropy.size}" }
        // Distinct info strings give independent keys for sealing and signing.
        val hpkePrivate = derive(entropy, "lilac-hpke-x25519-v1")
        val hpkePublicKey = HpkePublicKey.create(
            hpkeParameters,
            Bytes.copyFrom(X25519.publicFromPrivate(hpkePrivate)),
            null,
        )
        val hpkeKey = HpkePrivateKey.create(hpkePublicKey, SecretBytes.copyFrom(hpkePrivate, InsecureSecretKeyAccess.get()))

        val pair = Ed25519Sign.KeyPair.newKeyPairFromSeed(derive(entropy, "lilac-ed25519-v1"))
        val signPublicKey = Ed25519PublicKey.create(Bytes.copyFrom(pair.publicKey))
        val signKey = Ed25519PrivateKey.create(signPublicKey, SecretBytes.copyFrom(pair.privateKey, InsecureSecretKeyAccess.get()))

        val hpke = keyset(hpkeKey, HPKE_KEY_ID)
        val sign = keyset(signKey, SIGN_KEY_ID)
        return Identity(
            privateKeysetJson = TinkJsonProtoKeysetFormat.serializeKeyset(hpke, InsecureSecretKeyAccess.get()),
            publicKeysetJson = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(hpke.publicKeysetHandle),
            signPrivateKeysetJson = TinkJsonProtoKeysetFormat.serializeKeyset(sign, InsecureSecretKeyAccess.get()),
            signPublicKeysetJson = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(sign.publicKeysetHandle),
        )
    }

    override fun generate(): Identity = fromSeed(newSeedEntropy())

    override fun ensureSigning(identity: Identity): Identity {
        if (identity.canSign) return identity
        // No seed is at hand here, so the signing key is random rather than derived.
        val sign = KeysetHandle.generateNew(Ed25519Parameters.create(Ed25519Parameters.Variant.NO_PREFIX))
        return Identity(
            privateKeysetJson = identity.privateKeysetJson,
            publicKeysetJson = identity.publicKeysetJson,
            signPrivateKeysetJson = TinkJsonProtoKeysetFormat.serializeKeyset(sign, InsecureSecretKeyAccess.get()),
            signPublicKeysetJson = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(sign.publicKeysetHandle),
        )
    }

    /** 32 bytes of HKDF-SHA256 output from [seed], separated by [info]. */
    private fun derive(seed: ByteArray, info: String): ByteArray =
        Hkdf.computeHkdf("HMACSHA256", seed, ByteArray(0), info.encodeToByteArray(), 32)

    private fun keyset(key: Key, id: Int): KeysetHandle =
        KeysetHandle.newBuilder()
            .addEntry(KeysetHandle.importKey(key).withFixedId(id).makePrimary())
            .build()
}
