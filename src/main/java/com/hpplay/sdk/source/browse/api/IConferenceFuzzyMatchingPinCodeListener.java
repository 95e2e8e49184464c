/*
 * Receives the device list found for a partly entered conference pin code.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

/**
 * The conference rooms whose pin code matches a partly typed one.
 */
public interface IConferenceFuzzyMatchingPinCodeListener {
    void onFuzzyMatchingResult(List<LelinkServiceInfo> serviceInfos);
}
