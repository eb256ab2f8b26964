package com.valranor.openwakeword.lib;

public final class R {
    private R() {
    }
}
