package track;

import track.runtime.EventFirewall;

public final class FirewallHolder {
    // The code gives no limits; these fit what it does: at most 10 events of one key a minute (the
    // uploader warns at the 11th, 21st, ... request over the limit and retries a rejected event
    // after 60 s, when the minute has passed), request times kept for 100 keys.
    public static final EventFirewall firewall = new EventFirewall(100, 60000L, 10);
}
