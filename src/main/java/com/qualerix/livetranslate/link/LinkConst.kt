/*
 * Constants both ends of the link must agree on: the Bluetooth and network service identifiers and
 * port, the pairing code lifetime (10 × 60,000 ms, ten minutes), the miss limit and the handshake
 * deadline.
 */
package com.qualerix.livetranslate.link

import java.util.UUID

/** 링크의 두 끝이 공유하는 상수. */
object LinkConst {
    /** RFCOMM 서비스 UUID. */
    val BT_UUID: UUID = UUID.fromString("6f1c2a8e-3b7d-4e59-9a0c-5d2e8f4b7a13")

    const val BT_NAME = "QualerixTranslateLink"
    const val NSD_TYPE = "_rokidtr._tcp."
    const val TCP_PORT = 47820

    /** 페어링 OOB 코드 수명. */
    const val CODE_TTL_MS = 10 * 60_000L

    const val MAX_PENDING = 2

    /** 새 코드가 나오기 전에 허용하는 틀린 코드 수 — N번째면 코드를 태운다. */
    const val MAX_BAD_CODES = 5

    /** 핸드셰이크 시간 한도. */
    const val HANDSHAKE_TIMEOUT_MS = 15_000L
}
