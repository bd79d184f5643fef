package com.qualerix.livetranslate.link

import org.json.JSONObject

/**
 * 한 번 맺은 짝의 자격. 양쪽이 같은 비밀을 들고 있어야 한다.
 *  - glassesId: 안경의 id
 *  - phoneId:   폰이 처음 짝지을 때 안경이 발급해 준 id
 *  - secret:    페어링 때 합의한 키 (재접속에 쓴다)
 */
class Pairing(val glassesId: String, val phoneId: String, val secret: ByteArray) {

    fun encode(): String =
        JSONObject().put("g", glassesId).put("p", phoneId).put("s", LinkCrypto.b64(secret)).toString()

    companion object {
        fun decode(s: String): Pairing? = runCatching {
            // Empty input means nothing is stored. Missing fields or bad base64 also yield null
            // instead of throwing.
            if (s.isEmpty()) return null
            val o = JSONObject(s)
            Pairing(o.getString("g"), o.getString("p"), LinkCrypto.unb64(o.getString("s")))
        }.getOrNull()
    }
}
