/*
 * Round-trips the remote controller packets in the same way: a key press built from a KeyEvent, an
 * IR payload held as a JSON string, and a Miracast control message. Each make method returns 0.
 * The key and Miracast parsers return a positive code, or -1 when the buffer is too short; the IR
 * parser returns 0 on success.
 */
package com.evlerio.remotecontroller.parse;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerCodecTest {

    @Test
    public void sendKeyPacketFromKeyEvent() {
        // downTime is 100 and eventTime 200, with repeat count 2; the parsed event keeps eventTime
        // 200, the key, the action and the repeat count.
        KeyEvent event = new KeyEvent(100L, 200L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 2);
        SendKeyPacket out = new SendKeyPacket();
        assertEquals(0, out.makeSend(new SendKeyData(event, "extra")));

        SendKeyPacket in = new SendKeyPacket();
        assertEquals(1, in.parse(out.getData()));
        KeyEvent back = in.getSendKeyData().getKeyEvent();
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, back.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, back.getAction());
        assertEquals(2, back.getRepeatCount());
        assertEquals(200L, back.getEventTime());
        assertEquals("extra", in.getSendKeyData().getExtra());
        // A body cut short is refused by the length check.
        assertEquals(-1, new SendKeyPacket().parse(Arrays.copyOf(out.getData(), out.getData().length - 1)));
    }

    @Test
    public void irPacket() {
        RCIrPacket out = new RCIrPacket();
        assertEquals(0, out.makeIrPacket(new RCIrData("{\"ir\":\"0x20DF10EF\"}")));
        // Byte 0 is 11 for an IR packet.
        assertEquals(11, out.getData()[0]);
        RCIrPacket in = new RCIrPacket();
        // parseIrPacket returns 0 on success, where the other parsers return a positive code.
        assertEquals(0, in.parseIrPacket(out.getData()));
        // The JSON payload comes back as the same string, unparsed.
        assertEquals("{\"ir\":\"0x20DF10EF\"}", in.getIrData().getExtraData());
    }

    @Test
    public void miracastControlPacket() {
        MiracastCtrlPacket out = new MiracastCtrlPacket();
        assertEquals(0, out.makeMiracastCtrlPacket(new MiracastCtrlData(1, "{\"id\":\"a\",\"name\":\"b\"}")));
        // Byte 0 is 9 for a Miracast control packet.
        assertEquals(9, out.getData()[0]);
        MiracastCtrlPacket in = new MiracastCtrlPacket();
        // Parse returns 1 here, which is also the control type the packet was made with.
        assertEquals(1, in.parseMiracastCtrlPacket(out.getData()));
        // A header with no body has no control type.
        assertEquals(-1, new MiracastCtrlPacket().parseMiracastCtrlPacket(Arrays.copyOf(out.getData(), 3)));
    }
}
