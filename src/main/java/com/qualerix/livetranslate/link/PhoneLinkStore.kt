package com.qualerix.livetranslate.link

/**
 * 폰 쪽 짝짓기/경로 기억 저장소.
 */
interface PhoneLinkStore {
    /** 이 폰이 짝지은 안경. */
    var pairing: Pairing?

    /** 마지막으로 붙은 경로의 id. */
    var lastRoute: String?
}
