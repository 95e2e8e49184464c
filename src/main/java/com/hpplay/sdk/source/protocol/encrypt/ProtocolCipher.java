/*
 * Runs a signed key-exchange handshake over packets with a 5-byte header: a length that counts the
 * header, then a type byte. ED25519Encrypt does the key generation, signing and checking.
 * buildInitialMessage or createHandshake fills remoteSeed and remoteSignature, and
 * createSwitchProtocol and createAck later verify against them, so calls must follow that order on
 * one instance. All byte arrays are shared fields that each call overwrites in place.
 */
package com.hpplay.sdk.source.protocol.encrypt;

import android.text.TextUtils;

import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

public class ProtocolCipher extends EncryptBase {
    private static final String LEBO_TOKEN = "lebo";
    private static final String SWITCH_TOKEN = "switch_protocol";
    byte[] remoteSeed = new byte[32];
    byte[] remoteSignature = new byte[64];
    byte[] localExpandedKey = new byte[64];
    byte[] localSeed = new byte[32];
    byte[] signature = new byte[64];
    byte[] expandedKey = new byte[64];
    byte[] publicKey = new byte[32];
    byte[] privateSeed = new byte[32];
    byte[] receivedMessage = new byte[64];
    byte[] handshakeData = new byte[64];
    ED25519Encrypt ed25519 = new ED25519Encrypt();

    public ProtocolCipher(String str) {
        super(str);
    }

    public byte[] createHandshake(byte[] packet, byte type) {
        // Needs at least 101 bytes: 5 header bytes, 32 into remoteSeed and 64 into
        // remoteSignature.
        if (packet == null || packet.length < this.remoteSeed.length + this.remoteSignature.length + 5) {
            return null;
        }
        byte[] seed = this.remoteSeed;
        System.arraycopy(packet, 5, seed, 0, seed.length);
        byte[] sig = this.remoteSignature;
        System.arraycopy(packet, seed.length + 5, sig, 0, sig.length);
        this.ed25519.publicKeyGen(this.expandedKey, this.publicKey, this.privateSeed);
        // seed and remoteSeed are the same array, so the signed data is remoteSeed twice, the same
        // input createAck checks.
        if (!this.ed25519.sign(this.publicKey, this.expandedKey, concat(this.remoteSeed, seed), this.signature)) {
            return null;
        }
        // 32 + 64 + 5 = 101, the header's length value.
        int length = this.publicKey.length + this.signature.length + 5;
        byte[] header = new byte[5];
        byte[] lengthBytes = HapplayUtils.intToBytes(length);
        System.arraycopy(lengthBytes, 0, header, 0, lengthBytes.length);
        header[4] = type;
        return concat(header, concat(this.publicKey, this.signature));
    }

    public byte[] createSwitchProtocol(byte[] packet, byte type) {
        // Needs 69 bytes: 5 header bytes plus 64.
        if (packet == null || packet.length < this.receivedMessage.length + 5) {
            return null;
        }
        byte[] message = this.receivedMessage;
        System.arraycopy(packet, 5, message, 0, message.length);
        if (!this.ed25519.verify(this.remoteSeed, message, this.remoteSignature)) {
            return null;
        }
        // 15 token bytes + 5 gives 20 in the header.
        int length = SWITCH_TOKEN.getBytes().length + 5;
        byte[] header = new byte[5];
        byte[] lengthBytes = HapplayUtils.intToBytes(length);
        System.arraycopy(lengthBytes, 0, header, 0, lengthBytes.length);
        header[4] = type;
        return concat(header, SWITCH_TOKEN.getBytes());
    }

    public byte[] createAck(byte[] packet) {
        if (packet == null || packet.length < this.publicKey.length + this.signature.length + 5) {
            return null;
        }
        // Overwrites the publicKey and signature fields with the peer's values before checking
        // them.
        byte[] key = this.publicKey;
        System.arraycopy(packet, 5, key, 0, key.length);
        byte[] sig = this.signature;
        System.arraycopy(packet, key.length + 5, sig, 0, sig.length);
        if (!this.ed25519.verify(this.publicKey, concat(this.remoteSeed, this.remoteSeed), this.signature)) {
            return null;
        }
        // handshakeData is 64 bytes, so the header holds 69, 0, 0, 0, 2.
        byte[] data = this.handshakeData;
        // Header: little-endian total length followed by message type 2
        return concat(new byte[]{(byte) ((data.length + 5) & 255), (byte) (((data.length + 5) >> 8) & 255), (byte) (((data.length + 5) >> 16) & 255), (byte) (((data.length + 5) >> 24) & 255), 2}, data);
    }

    public boolean isSwitchProtocol(byte[] packet) {
        if (packet == null || packet.length < 5) {
            return false;
        }
        // A packet of exactly 5 bytes yields an empty body, which never equals the token; decoding
        // uses the platform charset.
        byte[] body = new byte[packet.length - 5];
        System.arraycopy(packet, 5, body, 0, body.length);
        return new String(body).equals(SWITCH_TOKEN);
    }

    public byte[] buildInitialMessage() {
        // remoteSeed takes the slot that publicKey takes in createHandshake, and it is what this
        // message sends.
        this.ed25519.publicKeyGen(this.localExpandedKey, this.remoteSeed, this.localSeed);
        byte[] bytes = LEBO_TOKEN.getBytes();
        // handshakeData holds "lebo" then the UID; bytes past them keep their earlier contents,
        // and a UID over 60 bytes makes arraycopy throw.
        System.arraycopy(bytes, 0, this.handshakeData, 0, bytes.length);
        if (!TextUtils.isEmpty(Session.getInstance().getUID())) {
            byte[] uidBytes = Session.getInstance().getUID().getBytes();
            System.arraycopy(uidBytes, 0, this.handshakeData, bytes.length, uidBytes.length);
        }
        if (!this.ed25519.sign(this.remoteSeed, this.localExpandedKey, this.handshakeData, this.remoteSignature)) {
            return null;
        }
        int length = this.remoteSeed.length + this.remoteSignature.length + 5;
        byte[] header = new byte[5];
        byte[] lengthBytes = HapplayUtils.intToBytes(length);
        System.arraycopy(lengthBytes, 0, header, 0, lengthBytes.length);
        // Type 1 marks the initial message.
        header[4] = 1;
        return concat(header, concat(this.remoteSeed, this.remoteSignature));
    }
}
