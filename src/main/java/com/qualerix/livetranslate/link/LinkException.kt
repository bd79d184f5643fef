package com.qualerix.livetranslate.link

import java.io.IOException

/** 핸드셰이크/링크 단계의 실패 — [reason] 이 분기 키다. */
class LinkException(val reason: String, message: String = reason) : IOException(message)
