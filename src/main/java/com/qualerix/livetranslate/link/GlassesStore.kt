/*
 * Holds the glasses id and the current pairing, and setting the pairing may throw JSONException.
 */
package com.qualerix.livetranslate.link

import org.json.JSONException

/**
 * 안경 id 와 현재 페어링을 담는 저장소. [pairing] 이 null 이면 페어가 없다.
 */
interface GlassesStore {
    val glassesId: String

    @set:Throws(JSONException::class)
    var pairing: Pairing?
}
