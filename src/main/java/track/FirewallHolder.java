package track;

import track.runtime.EventFirewall;

public final class FirewallHolder {
    // The limits are not given anywhere; these are plain choices: 10 requests per key per minute
    // (the uploader's over-limit warning at counts 11, 21, ... fits a limit of 10), 100 keys kept.
    public static final EventFirewall firewall = new EventFirewall(100, 60000L, 10);
}
