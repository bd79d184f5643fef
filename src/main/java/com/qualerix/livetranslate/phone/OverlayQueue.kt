package com.qualerix.livetranslate.phone

/**
 * 오버레이를 한 번에 하나만 연다. 일정 요청은 다른 창이 떠 있으면
 * 그 창이 닫힌 뒤에 연다.
 */
class OverlayQueue(private val show: (String) -> Unit) {
    var current: String? = null
        private set
    private var pendingCalendar = false

    /** 자리가 비었을 때만 연다. */
    fun open(name: String): Boolean {
        if (current != null) return false
        current = name
        show(name)
        return true
    }

    /** 일정 요청 — 다른 창이 떠 있으면 자리가 비기를 기다린다. */
    fun offerCalendar() {
        when (current) {
            null -> { current = "calendar"; show("calendar") }
            "calendar" -> {} // 이미 일정 창이 떠 있으면 쌓지 않는다
            else -> pendingCalendar = true
        }
    }

    /** 창이 닫힐 때 부른다. 기다리던 일정 요청이 있으면 연다. */
    fun closed() {
        current = null
        if (pendingCalendar) {
            pendingCalendar = false
            current = "calendar"
            show("calendar")
        }
    }
}
