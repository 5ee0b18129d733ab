package com.oplus.privacysandbox;

parcelable PAInfoFilter;
