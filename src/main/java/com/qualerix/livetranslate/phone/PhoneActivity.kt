package com.qualerix.livetranslate.phone

import com.qualerix.livetranslate.Mode

/** 모드 표기. */
fun Mode.phoneLabel() = when (this) {
    Mode.Dictation -> ""
    Mode.Translate -> ""
    Mode.Both -> ""
    Mode.Off -> ""
}
