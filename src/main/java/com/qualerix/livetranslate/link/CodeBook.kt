/*
 * Keeps one pairing code in memory and judges attempts against it, with every method synchronized
 * on the instance. issue replaces any older code, sets its deadline and zeroes the miss count.
 * current drops a code once its deadline has passed. verify spends the code on a match and drops
 * it after maxBad misses, after which only a new issue reopens the gate.
 */
package com.qualerix.livetranslate.link

/**
 * 페어링용 OOB 코드 한 장의 수명 + 시도 회계 — 순수 로직이라 in-memory.
 *
 * [issue] 로 코드를 발급하면 TTL 안에서만 살아 있고, [verify] 로 검사한다. 맞으면
 * 코드는 즉시 소진. [maxBad] 번 틀리면 코드를 태워 버린다.
 * [issue] 를 다시 부르면 새 코드 (옛 코드는 무조건 죽는다).
 */
class CodeBook(
    private val ttlMs: Long = LinkConst.CODE_TTL_MS,
    private val maxBad: Int = LinkConst.MAX_BAD_CODES,
    private val now: () -> Long = System::currentTimeMillis,
    private val newCode: () -> String = LinkCrypto::code,
) : CodeGate {
    /**
     * Null means there is no usable code: it was never issued, or it expired, was used or was
     * burned.
     */
    private var code: String? = null
    private var expires = 0L
    private var bad = 0

    /** 새 코드를 발급해 돌려준다. */
    @Synchronized
    fun issue(): String {
        val c = newCode()
        code = c
        expires = now() + ttlMs
        bad = 0
        return c
    }

    /** 살아 있는 코드 — 만료됐으면 null 로 만들고 돌려준다. */
    @Synchronized
    fun current(): String? {
        if (code != null && now() >= expires) code = null
        return code
    }

    /** 코드가 살아 있어 받을 수 있는 상태인가. */
    @Synchronized
    override fun open(): Boolean = current() != null

    /** [check] 는 살아 있는 코드를 받아 맞는지 판정한다. */
    @Synchronized
    override fun verify(check: (numericCode: String) -> Boolean): CodeGate.Verdict {
        val c = current() ?: return CodeGate.Verdict.NO_CODE
        if (check(c)) {
            code = null // 증명됨 — 한 번 쓰면 끝
            return CodeGate.Verdict.OK
        }
        // With maxBad 5, the fifth miss clears the code but still returns BAD, and the next call
        // gets NO_CODE.
        if (++bad >= maxBad) code = null // 틀린 횟수가 한도에 달함 — 새 코드 강제
        return CodeGate.Verdict.BAD
    }
}
