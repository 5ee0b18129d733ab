package com.oplus.privacysandbox;

parcelable CalleeInfo;
