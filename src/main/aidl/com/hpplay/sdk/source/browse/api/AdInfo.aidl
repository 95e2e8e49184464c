package com.hpplay.sdk.source.browse.api;

parcelable AdInfo;
