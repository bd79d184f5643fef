package com.qualerix.livetranslate.phone

/**
 * Soniox REST 요청 속도 조절 — 요청 사이 간격을 두고, 429 뒤에는 정한 시각까지 아무 요청도 보내지 않는다.
 * Retry-After(초)가 있으면 그대로, 없으면 시도마다 두 배로 늘어나는 백오프(상한 [MAX_BACKOFF_MS]).
 */
class FileTranscribeThrottle(
    private val spacingMs: Long = SPACING_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var next = 0L

    /** 0 이면 지금 보내고 이 요청을 센다. 아니면 기다릴 ms. */
    @Synchronized
    fun reserveRequest(): Long {
        val t = now()
        if (t < next) return next - t
        next = t + spacingMs
        return 0L
    }

    /** 429 를 받은 뒤의 지연(ms). 그 사이에는 [reserveRequest] 가 기다리게 한다. */
    @Synchronized
    fun rateLimited(retryAfter: String?, attempts: Int): Long {
        val delay = retryAfter?.trim()?.toLongOrNull()?.takeIf { it >= 0 }?.let { it * 1000 }
            ?: minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl minOf(attempts, 6))
        next = maxOf(next, now() + delay)
        return delay
    }

    companion object {
        const val SPACING_MS = 250L
        const val BASE_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
