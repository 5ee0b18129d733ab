package com.oplus.privacysandbox;

parcelable RemoteBinder;
