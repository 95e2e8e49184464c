/*
 * Checks that McsCallerClientListener, with no data source set, answers null to both next and
 * previous photo pulls.
 */
package com.drariro.client.service;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class McsCallerClientListenerTest {

    @Test
    public void photoPullsWithoutADataSourceAnswerNull() {
        McsCallerClientListener listener = new McsCallerClientListener();
        assertNull(listener.getNextPhoto("/a.jpg", false));
        assertNull(listener.getPrevPhoto("/a.jpg", false));
    }
}
