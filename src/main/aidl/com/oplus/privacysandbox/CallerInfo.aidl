package com.oplus.privacysandbox;

parcelable CallerInfo;
