package com.oplus.privacysandbox;

parcelable AvfFile;
