package com.oplus.privacysandbox;

interface IEventListener {
    void onEvent(int event, String message);
}
