package com.qualerix.livetranslate.core;

public final class R {
    private R() {}
}
