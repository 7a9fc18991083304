package uts.sdk.modules.uniUdpPlugin;

public final class R {
    private R() {}

}
