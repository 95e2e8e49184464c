package com.hpplay.sdk.source.api;

parcelable LelinkPlayerInfo;
