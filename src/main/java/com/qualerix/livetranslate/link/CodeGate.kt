/*
 * Contract for checking a live pairing code, where the caller supplies the comparison and gets
 * back OK, BAD or NO_CODE.
 */
package com.qualerix.livetranslate.link

/**
 * 페어링 OOB 코드 검문 — 코드가 살아 있는지 보고, 받은 증거를 코드로 검사한다.
 */
interface CodeGate {
    enum class Verdict { OK, BAD, NO_CODE }

    /** 지금 코드가 살아 있나. */
    fun open(): Boolean

    /** [check] 는 살아 있는 코드를 받아 맞는지 판정한다. */
    fun verify(check: (code: String) -> Boolean): Verdict
}
