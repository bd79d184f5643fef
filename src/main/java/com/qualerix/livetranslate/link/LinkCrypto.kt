/*
 * Stateless crypto helpers over the JCA. A shared SecureRandom supplies random bytes and pairing
 * codes. P-256 public keys travel as Base64 X.509 strings, so encodePub on one side feeds ecdh on
 * the other. HMAC-SHA256 underlies hkdf, whose output can key seal and open.
 */
package com.qualerix.livetranslate.link

import java.io.ByteArrayOutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 링크에서 쓰는 순수 암호 알고리즘 묶음.
 *
 * 싣는 것: P-256 키페어/ECDH, HMAC-SHA256, HKDF, 상수 시간 비교, AES-GCM.
 */
object LinkCrypto {
    /**
     * SecureRandom is thread-safe, so random and code may share this instance across threads.
     */
    private val rng = SecureRandom()

    fun random(n: Int) = ByteArray(n).also(rng::nextBytes)

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    fun encodePub(kp: KeyPair) = b64(kp.public.encoded)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun ecdh(priv: PrivateKey, peerPub: String): ByteArray {
        // peerPub must be Base64 of an X.509-encoded EC key, the same form encodePub produces.
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(peerPub)))
        return KeyAgreement.getInstance("ECDH").run {
            // For P-256, generateSecret returns the 32-byte x coordinate of the shared point.
            init(priv); doPhase(pub, true); generateSecret()
        }
    }

    /** HMAC-SHA256 (표준) — 모든 MAC·KDF 의 발판. */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256")); doFinal(data)
        }

    fun hmac(key: ByteArray, label: String) = hmac(key, label.toByteArray())

    /**
     * HKDF (RFC 5869, HMAC-SHA256). [salt] 가 비면 32바이트 0으로 (= 해시 길이).
     * PRK = HMAC(salt, ikm); T(i) = HMAC(PRK, T(i-1) ‖ info ‖ octet(i)), 이어 붙여
     * 원하는 길이로 자른다 (한 해시짜리 32바이트는 1회 확장).
     */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, len: Int = 32) =
        hkdf(ikm, salt, info.toByteArray(), len)

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
        var t = ByteArray(0)
        val out = ByteArrayOutputStream()
        var i = 1
        // Each round adds 32 bytes, so len 32 takes one round and len 33 to 64 takes two. Because
        // i is sent as a single byte, len must stay within 255 × 32 = 8160, the RFC 5869 limit.
        while (out.size() < len) {
            // In round one T(i-1) is empty, so the first block is HMAC(PRK, info ‖ 0x01).
            t = hmac(prk, t + info + byteArrayOf(i.toByte()))
            out.write(t)
            i++
        }
        // copyOf trims the last block, so len 40 keeps all of T(1) and the first 8 bytes of T(2).
        return out.toByteArray().copyOf(len)
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** 상수 시간 비교 — MAC 확인에 쓴다 (timing 누출 차단). */
    fun same(a: ByteArray, b: ByteArray) = MessageDigest.isEqual(a, b)

    /** AES-GCM 암호화 (128비트 태그). */
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * An iv must never repeat under the same key. The result is the ciphertext followed by the
     * 16-byte tag, so it is plain.size + 16 bytes long.
     */
    fun seal(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(plain)

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * If the key, the iv or any sealed byte differs from sealing, this throws AEADBadTagException,
     * a BadPaddingException, and returns no plaintext.
     */
    fun open(key: ByteArray, iv: ByteArray, sealed: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(sealed)

    fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String) = Base64.getDecoder().decode(s)
    /**
     * Lowercase, two digits per byte, so bytes 10 and 255 give "0aff".
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** 6자리 숫자 페어링 OOB 코드 (0~999999). */
    fun code(): String = "%06d".format(rng.nextInt(1_000_000))
}
