/*
 * Immutable connection settings; NONE means translation off, with "none" as a placeholder.
 */
package com.qualerix.livetranslate

/** 连接配置。 */
data class Cfg(val tr: Boolean, val target: String, val ctx: String) {
    companion object { val NONE = Cfg(false, "none", "none") }
}
