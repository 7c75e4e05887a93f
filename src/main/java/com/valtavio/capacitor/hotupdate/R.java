package com.valtavio.capacitor.hotupdate;

public final class R {
    private R() {}
}
