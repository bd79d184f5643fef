/*
 * Runs the two sides of a JSON-line handshake that ends in a SecureChannel keyed by a derived
 * session key. The phone always speaks first, with op "pair" or "resume", and the glasses answer.
 * In both modes the phone sends its HMAC first, and the glasses check it before sending their own.
 * Pairing mixes an ECDH secret with the SHA-256 of a shared code. Resume mixes the stored pairing
 * secret with one 16-byte nonce from each side. The glasses report failures to the peer as an
 * "err" message before throwing, and the phone's reply turns such messages into LinkExceptions.
 */
package com.qualerix.livetranslate.link

import org.json.JSONObject

/**
 * 채널을 여는 절차. 코드로 새로 짝짓거나 저장된 자격으로 재접속한다.
 * 안경은 (채널, 새로 얻은 Pairing 또는 null)을, 폰은 (채널, Pairing)을 돌려준다.
 */
object LinkHandshake {

    /**
     * VERSION is checked on the hello and is also built into every HKDF info string, so mismatched
     * versions cannot derive the same keys.
     */
    const val VERSION = 1

    /**
     * newPairing is set only after a fresh pairing; resume returns null because the stored pairing
     * stays as it is.
     */
    class GlassesResult(val channel: SecureChannel, val newPairing: Pairing?)
    class PhoneResult(val channel: SecureChannel, val pairing: Pairing)

    // ── 안경 쪽 ─────────────────────────────────────────────────────────────

    fun glasses(io: LineIo, glassesId: String, gate: CodeGate, paired: Pairing?): GlassesResult {
        /**
         * optInt gives 0 for a missing "v", so a hello without a version fails here with
         * "version".
         */
        val hello = io.readOrThrow()
        if (hello.optInt("v") != VERSION) fail(io, "version")
        when (hello.optString("op")) {
            "pair" -> {
                // A closed gate rejects pairing with "nocode" before any key is generated.
                if (!gate.open()) fail(io, "nocode")
                val mine = LinkCrypto.keyPair()
                val myPk = LinkCrypto.encodePub(mine)
                val theirPk = hello.optString("pk")
                // A malformed phone key makes ecdh throw; that is reported to the phone as
                // "badkey".
                val z = runCatching { LinkCrypto.ecdh(mine.private, theirPk) }
                    .getOrElse { fail(io, "badkey") }

                io.write(JSONObject().put("pk", myPk).put("glasses", glassesId))
                val conf = io.readOrThrow()
                // A missing or undecodable mac becomes an empty array, so it simply fails every
                // comparison inside verify instead of throwing.
                val phoneAuth = runCatching { LinkCrypto.unb64(conf.optString("mac")) }.getOrNull() ?: byteArrayOf()

                var matched = byteArrayOf()
                // The gate calls this check with a candidate code; matched keeps the key from the
                // accepted attempt for the MAC, pair secret and session key below.
                val verdict = gate.verify { code ->
                    val k = LinkCrypto.hkdf(z, LinkCrypto.sha256(code.toByteArray()),
                        "qualerix-link/$VERSION pair|$theirPk|$myPk|$glassesId")
                    val ok = LinkCrypto.same(phoneAuth, LinkCrypto.hmac(k, "phone"))
                    if (ok) matched = k
                    ok
                }
                when (verdict) {
                    CodeGate.Verdict.OK -> {}
                    CodeGate.Verdict.NO_CODE -> fail(io, "nocode")
                    CodeGate.Verdict.BAD -> fail(io, "code")
                }

                // The phone id is 8 random bytes, hex-encoded to 16 characters. It is bound into
                // the glasses MAC, so the phone can detect a changed id.
                val phoneId = LinkCrypto.hex(LinkCrypto.random(8))
                io.write(JSONObject()
                    .put("mac", LinkCrypto.b64(LinkCrypto.hmac(matched, "glasses|$phoneId")))
                    .put("phone", phoneId))

                // With an empty salt, only the labels "pair-secret" and "session" separate the
                // stored secret from the session key.
                val pairing = Pairing(glassesId, phoneId, LinkCrypto.hkdf(matched, byteArrayOf(), "pair-secret"))
                return GlassesResult(
                    SecureChannel(io, LinkCrypto.hkdf(matched, byteArrayOf(), "session"), iAmGlasses = true),
                    pairing,
                )
            }
            "resume" -> {
                val phoneId = hello.optString("phone")
                if (hello.optString("glasses") != glassesId) fail(io, "other")
                // Resume needs a stored pairing that matches both the phone id and the glasses id.
                if (paired == null || paired.phoneId != phoneId || paired.glassesId != glassesId) {
                    fail(io, "unpaired")
                }
                val nPhone = runCatching { LinkCrypto.unb64(hello.optString("n")) }.getOrNull() ?: byteArrayOf()
                // Exactly 16 bytes are required; an empty or undecodable nonce fails here.
                if (nPhone.size != 16) fail(io, "badnonce")

                val nGlasses = LinkCrypto.random(16)
                io.write(JSONObject().put("n", LinkCrypto.b64(nGlasses)))

                // The salt is the 32 bytes nPhone + nGlasses, so each resume gets a fresh k from
                // the same stored secret.
                val k = LinkCrypto.hkdf(paired.secret, nPhone + nGlasses, "qualerix-link/$VERSION resume|$phoneId|$glassesId")
                val conf = io.readOrThrow()
                val phoneMac = runCatching { LinkCrypto.unb64(conf.optString("mac")) }.getOrNull() ?: byteArrayOf()
                if (!LinkCrypto.same(phoneMac, LinkCrypto.hmac(k, "phone"))) fail(io, "auth")
                io.write(JSONObject().put("mac", LinkCrypto.b64(LinkCrypto.hmac(k, "glasses"))))

                return GlassesResult(SecureChannel(io, LinkCrypto.hkdf(k, byteArrayOf(), "session"), iAmGlasses = true), null)
            }
            else -> fail(io, "op")
        }
    }

    // ── 폰 쪽 ───────────────────────────────────────────────────────────────

    /** code가 있으면 새로 페어링, 없으면 저장된 자격([paired])으로 재접속. */
    fun phone(io: LineIo, code: String?, paired: Pairing?): PhoneResult {
        if (code != null) {
            val mine = LinkCrypto.keyPair()
            val myPk = LinkCrypto.encodePub(mine)
            io.write(JSONObject().put("v", VERSION).put("op", "pair").put("pk", myPk))
            val hello = reply(io)
            val theirPk = hello.optString("pk")
            val glassesId = hello.optString("glasses")
            val z = runCatching { LinkCrypto.ecdh(mine.private, theirPk) }
                .getOrElse { throw LinkException("badkey") }
            // The code is hashed the same way on both sides; a different code gives a different k,
            // and the glasses answer "code".
            val k = LinkCrypto.hkdf(z, LinkCrypto.sha256(code.toByteArray()),
                "qualerix-link/$VERSION pair|$myPk|$theirPk|$glassesId")

            io.write(JSONObject().put("mac", LinkCrypto.b64(LinkCrypto.hmac(k, "phone"))))
            val conf = reply(io)
            val phoneId = conf.optString("phone")
            val glassesMac = runCatching { LinkCrypto.unb64(conf.optString("mac")) }.getOrNull() ?: byteArrayOf()
            // This MAC also covers phoneId, so an altered phone id fails with "auth".
            if (!LinkCrypto.same(glassesMac, LinkCrypto.hmac(k, "glasses|$phoneId"))) {
                throw LinkException("auth", "안경 확인 실패")
            }

            val pairing = Pairing(glassesId, phoneId, LinkCrypto.hkdf(k, byteArrayOf(), "pair-secret"))
            return PhoneResult(SecureChannel(io, LinkCrypto.hkdf(k, byteArrayOf(), "session"), iAmGlasses = false), pairing)
        }

        val pairing = paired ?: throw LinkException("unpaired", "짝 정보 없음")
        val nPhone = LinkCrypto.random(16)
        io.write(JSONObject().put("v", VERSION).put("op", "resume")
            .put("phone", pairing.phoneId).put("glasses", pairing.glassesId)
            .put("n", LinkCrypto.b64(nPhone)))
        val hello = reply(io)
        val nGlasses = runCatching { LinkCrypto.unb64(hello.optString("n")) }.getOrNull() ?: byteArrayOf()
        if (nGlasses.size != 16) throw LinkException("badnonce")

        val k = LinkCrypto.hkdf(pairing.secret, nPhone + nGlasses,
            "qualerix-link/$VERSION resume|${pairing.phoneId}|${pairing.glassesId}")
        io.write(JSONObject().put("mac", LinkCrypto.b64(LinkCrypto.hmac(k, "phone"))))
        val conf = reply(io)
        val glassesMac = runCatching { LinkCrypto.unb64(conf.optString("mac")) }.getOrNull() ?: byteArrayOf()
        if (!LinkCrypto.same(glassesMac, LinkCrypto.hmac(k, "glasses"))) {
            throw LinkException("auth", "안경 확인 실패")
        }
        return PhoneResult(SecureChannel(io, LinkCrypto.hkdf(k, byteArrayOf(), "session"), iAmGlasses = false), pairing)
    }

    /**
     * Any non-empty "err" from the glasses becomes a LinkException carrying the readable text.
     */
    private fun reply(io: LineIo): JSONObject {
        val msg = io.readOrThrow()
        val err = msg.optString("err")
        if (err.isNotEmpty()) throw LinkException(err, reasonText(err))
        return msg
    }

    private fun fail(io: LineIo, reason: String): Nothing {
        // Sending the error is best-effort; a failed write is swallowed, so the LinkException
        // below is still thrown. Returning Nothing lets fail stand in for a value in getOrElse.
        runCatching { io.write(JSONObject().put("err", reason)) }
        throw LinkException(reason, reasonText(reason))
    }

    /** 오류 코드를 사용자에게 보여줄 한국어 설명으로 바꾼다. 모르는 코드는 그대로 돌려준다. */
    fun reasonText(reason: String): String = when (reason) {
        "nocode" -> "안경에 짝짓기 코드가 없습니다. 안경 메뉴 '폰 연결'에서 코드를 띄워 주세요"
        "code" -> "코드가 맞지 않습니다"
        "auth" -> "짝 확인 실패"
        "unpaired" -> "안경이 이 폰을 모릅니다. 코드로 다시 짝지어 주세요"
        "other" -> "다른 안경입니다"
        "version" -> "앱 버전이 맞지 않습니다"
        "busy" -> "안경이 다른 연결을 확인하는 중입니다"
        else -> reason
    }
}
