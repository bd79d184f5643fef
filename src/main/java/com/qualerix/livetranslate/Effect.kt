/*
 * Side effects a state machine emits for others to carry out; the key-fetch, connect and backoff
 * effects each carry a gen value.
 */
package com.qualerix.livetranslate

/** 状态机发出的副作用。 */
sealed class Effect {
    data class FetchKey(val gen: Int, val cfg: Cfg) : Effect()
    data class Connect(val gen: Int, val cfg: Cfg) : Effect()
    data class ScheduleBackoff(val gen: Int, val delayMs: Long) : Effect()
    object CloseSocket : Effect()
    data class SendPhone(val state: GlassesState) : Effect()
    object MicOn : Effect()
    object MicOff : Effect()
}
