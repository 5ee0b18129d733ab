package com.oplus.privacysandbox.event;

/**
 * Why VmManager refused to start the VM. Sent as JSON in the message of event 0x1001 to the
 * listeners of the caller that asked for the start.
 */
public enum EventExtra {
    VM_START_TIMES_EXHAUSTED,
    LOW_BATTEERY,
    NOT_SECURE
}
