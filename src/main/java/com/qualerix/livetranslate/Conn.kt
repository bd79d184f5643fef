package com.qualerix.livetranslate

/** 连接状态。 */
enum class Conn { Idle, FetchingKey, Connecting, Live, Backoff, Fatal }
