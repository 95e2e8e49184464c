/*
 * Declares two notifications, one when casting starts and one when it stops.
 */
package com.drariro.client.service;

public interface IDrariRoCastListener {
    void onCastStart();

    void onCastStop();
}
