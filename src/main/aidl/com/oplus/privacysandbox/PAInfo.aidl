package com.oplus.privacysandbox;

parcelable PAInfo;
