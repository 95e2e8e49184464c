/*
 * Round-trip tests for the AirKan packet codec. Each test builds a packet with a make method,
 * which returns 0 on success, and takes the bytes from getData(). A fresh object then parses those
 * bytes. parse returns a kind number (1 for a play or version request, 2 for a version response, 3
 * for a photo push) or -1 for input it refuses. The tests also check the header layout: a type
 * byte followed by a two-byte body length.
 */
package com.evlerio.airkan.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelPhotoInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelQueryData;
import com.evlerio.airkan.common.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AirkanCodecTest {

    @Test
    public void playControlPacketRoundTrip() {
        PlayControlPacket out = new PlayControlPacket();
        // makePlay returns 0 once the duration, position, URL and title are encoded.
        assertEquals(0, out.makePlay(new PlayControlData(120, 30, "http://127.0.0.1/v.mp4", "Title"), false));
        byte[] wire = out.getData();
        // The first byte is the packet type, which is 3 for play control.
        assertEquals(3, wire[0]);
        // Bytes 1 and 2 hold the body length high byte first, masked with 0xff so a byte above 127
        // is not sign-extended. For example, an 83-byte packet carries 0x00 0x50, which is 80.
        assertEquals(wire.length - 3, ((wire[1] & 0xff) << 8) | (wire[2] & 0xff));

        PlayControlPacket in = new PlayControlPacket();
        // 1 is the kind parse reports for a play packet.
        assertEquals(1, in.parse(wire));
        PlayControlData data = in.getPlayCtrlData();
        assertEquals("http://127.0.0.1/v.mp4", data.getUrl());
        assertEquals("Title", data.getTitle());
        assertEquals(120, data.getPlaylength());
        assertEquals(30, data.getPosition());
    }

    /**
     * Music metadata sent in a plain play packet is read past, not looped on.
     */
    @Test
    public void playPacketWithMetadataParsesWithoutTheMusicFlag() throws Exception {
        // Two type-length fields: type 18 carries a JSON metadata string and type 3 carries the
        // URL.
        byte[] play = ByteOp.concat(PlayControlData.makeTypeString((byte) 18, "{\"artist\":\"A\"}"),
                PlayControlData.makeTypeString((byte) 3, "http://127.0.0.1/a.mp3"));
        PlayControlData data = new PlayControlData();
        // parsePlay runs on another thread with a ten-second limit, so a parser stuck on the type
        // 18 field fails the test with a timeout instead of hanging it.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> data.parsePlay(play, false)).get(10, TimeUnit.SECONDS));
        assertEquals("http://127.0.0.1/a.mp3", data.getUrl());
    }

    @Test
    public void queryResultRoundTrip() {
        ParcelQueryData answer = new ParcelQueryData();
        // Each query flag is set to 1 beside its value, and all four values are checked after the
        // round trip.
        answer.queryurl = 1;
        // 17 characters of prefix plus 1500 gives a URL of 1517 characters, far longer than a
        // one-byte length could hold.
        answer.url = "http://127.0.0.1/" + "a".repeat(1500);
        answer.querytitle = 1;
        answer.title = "Title";
        answer.queryci = 1;
        answer.ci = 7;
        answer.queryvolume = 1;
        answer.volume = 30;
        PlayControlData in = new PlayControlData();
        // PlayControlData(answer, 2) encodes the query result, and parseQueryResult returns 0 once
        // it has filled getParcelQueryData().
        assertEquals(0, in.parseQueryResult(new PlayControlData(answer, (byte) 2).getData()));
        assertEquals(answer.url, in.getParcelQueryData().url);
        assertEquals("Title", in.getParcelQueryData().title);
        assertEquals(7, in.getParcelQueryData().ci);
        assertEquals(30, in.getParcelQueryData().volume);
    }

    @Test
    public void versionPacketAndResponse() {
        VersionPacket out = new VersionPacket();
        assertEquals(0, out.makeVersion(new VersionData(new Version(0x01000000, "1.0"))));
        byte[] wire = out.getData();
        // Version packets carry type byte 10.
        assertEquals(10, wire[0]);
        VersionPacket in = new VersionPacket();
        assertEquals(1, in.parse(wire));
        assertEquals(0x01000000, in.getVersionData().getVersion().getVersion());

        VersionPacket res = new VersionPacket();
        assertEquals(0, res.makeRes(new VersionData(VersionData.VER_SUPPORT)));
        VersionPacket resIn = new VersionPacket();
        // The same class parses both directions; 2 marks a response, whose result code is read
        // through getRes().
        assertEquals(2, resIn.parse(res.getData()));
        assertEquals(VersionData.VER_SUPPORT, resIn.getVersionData().getRes());
    }

    @Test
    public void responseIdPast16BitsIsKept() {
        PlayControlPacket out = new PlayControlPacket();
        // 0x12345 is 74565 and needs 17 bits, so a header that kept only 16 bits would read back
        // 0x2345.
        out.makeResp(0x12345, new PlayControlData((byte) 0, "play"));
        PlayControlPacket in = new PlayControlPacket();
        in.parse(out.getData());
        assertEquals(0x12345, in.getPlayCtrlHdr().getId());
    }

    @Test
    public void photoPushRoundTrip() {
        ParcelPhotoInfo titled = new ParcelPhotoInfo();
        titled.handle = 7;
        // The accented characters make the title's encoded byte length differ from its character
        // count.
        titled.title = "Été à Paris";
        // This entry has no title, so the parsed copy must give null rather than an empty string.
        ParcelPhotoInfo plain = new ParcelPhotoInfo();
        plain.handle = 8;
        PhotoControlPacket out = new PhotoControlPacket();
        assertEquals(0, out.makePush(new PhotoControlData(new ParcelPhotoInfo[]{titled, plain})));

        PhotoControlPacket in = new PhotoControlPacket();
        // 3 is the kind parse reports for a photo push, and the list keeps the order the entries
        // were sent in.
        assertEquals(3, in.parse(out.getData()));
        ParcelPhotoInfo[] back = in.getPhotoCtrlData().getPhotoList();
        assertEquals(7, back[0].handle);
        assertEquals("Été à Paris", back[0].title);
        assertEquals(8, back[1].handle);
        assertNull(back[1].title);
    }

    @Test
    public void shortOrCorruptPlayPacketIsRefused() {
        PlayControlPacket out = new PlayControlPacket();
        out.makePlay(new PlayControlData(1, 0, "http://127.0.0.1/a", "a"), false);
        byte[] wire = out.getData();

        // The declared body runs past what was received.
        assertEquals(-1, new PlayControlPacket().parse(Arrays.copyOf(wire, wire.length - 4)));
        // A field whose length runs past the body.
        byte[] corrupt = wire.clone();
        // These two bytes sit inside the body, and writing them makes a field declare a length
        // past the end of the body.
        corrupt[10] = 3;
        corrupt[11] = 0x7f;
        PlayControlPacket in = new PlayControlPacket();
        assertEquals(-1, in.parse(corrupt));
        // An empty array cannot even hold the header and is refused with -1.
        assertEquals(-1, new VersionPacket().parse(new byte[0]));
        // A packet that has parsed nothing has no version data.
        assertNull(new VersionPacket().getVersionData());
    }
}
