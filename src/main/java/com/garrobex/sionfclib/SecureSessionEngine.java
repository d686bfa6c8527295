/*
 * Runs the reader side of a secure-channel handshake and then wraps and unwraps messages over it,
 * using AES through AESCrypt. getAuthentication1Command and parseAuthentication1Response exchange
 * random challenges and the card UID. getAuthentication2Command derives a base key and three
 * session keys from them and sends a cryptogram with its MAC, and parseAuthentication2Response
 * checks the MAC that comes back. After that, wrapMessage and unwrapMessage encrypt and MAC each
 * exchange, chaining MACs through the shared cMac and rMac fields: a command starts from the last
 * response MAC and a response is checked against the last command MAC. All session state lives in
 * the single shared instance until clearSessionData resets it.
 */
package com.garrobex.sionfclib;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Arrays;

public class SecureSessionEngine {
    /**
     * Starting chaining value for the MAC over the client cryptogram in getAuthentication2Command.
     */
    public static final byte[] zeroIv = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};


    /**
     * Base key and the three session keys derived from it in getAuthentication2Command. sEnc
     * encrypts payloads, sMac1 chains every MAC block but the last and sMac2 finishes it. All are
     * null until the handshake has run.
     */
    private byte[] scbk;
    private byte[] sEnc;
    private byte[] sMac1;
    private byte[] sMac2;

    /**
     * Handshake values: rndA is generated here, while rndB, uid and readerCryptogram come from the
     * first response. cMac holds the MAC of the latest outgoing command and rMac that of the
     * latest response; each one seeds the next MAC in the other direction.
     */
    private byte[] rndA;
    private byte[] rndB;
    private byte[] uid;
    private byte[] readerCryptogram;
    private byte[] clientCryptogram;
    private byte[] cMac;
    private byte[] rMac;

    private static SecureSessionEngine instance;
    private Context context;

    /**
     * Fixed plaintext that getTerminationCommand wraps before building the termination command.
     */
    public static final byte[] terminationTemplate = new byte[]
            {(byte) 0xFF, 0x70,
                    0x07, 0x6B,
                    0x04, (byte) 0xA1,
                    0x02, (byte) 0xA2,
                    0x00};

    /**
     * Fixed plaintext that getPacsCommand wraps; it is encrypted and MACed byte for byte, so any
     * change alters what the card receives.
     */
    public static final byte[] pacsTemplate = new byte[]
            {(byte) 0xFF, 0x70,
                    0x07, 0x6B,
                    0x15, (byte) 0xA0,
                    0x13, (byte) 0xA1,
                    0x11, (byte) 0x80,
                    0x01, (byte) 0x04,
                    (byte) 0x84, (byte) 0x0C,
                    0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x81, (byte) 0xE4, 0x38, 0x01, 0x01,
                    0x02, 0x04,
                    0x00};

    /**
     * Lazily creates the shared engine on the first call; later calls return that same instance
     * and ignore their ctx argument.
     */
    public static SecureSessionEngine getInstance(Context ctx) {
        if (instance == null) {
            instance = new SecureSessionEngine(ctx);
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in.
     */
    private SecureSessionEngine(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    /**
     * Fills bytes 4 to 15 of every key-derivation block.
     */
    private static final byte[] zeroPad12 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    //AES key used to derive the secure channel base key
    private static final byte[] defaultKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Two-byte prefixes that make the derivation block, and so the derived key, differ for each of
     * the three session keys; the rest of the block is the same for all three.
     */
    private static final byte[] sMac1Label = new byte[]{0x01, 0x01};
    private static final byte[] sMac2Label = new byte[]{0x01, 0x02};
    private static final byte[] sEncLabel = new byte[]{0x01, (byte) 0x82};

    /**
     * Eight fresh bytes from SecureRandom, the reader challenge sent in the first authentication
     * command.
     */
    private static byte[] generateRndA() {
        BasicChip.log.putt("SecureSessionEngine. generateRND_A\n");
        byte[] temp = new byte[8];
        SecureRandom r = new SecureRandom();
        r.nextBytes(temp);
        return temp;
    }

    /**
     * Starts a new handshake. Clearing first drops the keys and MAC chain values of any earlier
     * session, so a stale rMac or cMac cannot carry into the new one.
     */
    public byte[] getAuthentication1Command() {
        clearSessionData();
        rndA = generateRndA();
        byte[] cmd = SecureSessionCommands.buildAuthentication1Command((byte) 0x80, rndA);
        BasicChip.log.putt("SecureSessionEngine. getAuthentication1Command cmd = \n");
        BasicChip.log.putHex(cmd);
        return cmd;
    }

    /**
     * Needs a successful parseAuthentication1Response first; otherwise it logs and returns null.
     * Only the first two UID bytes go into the session key labels.
     */
    public byte[] getAuthentication2Command() {
        if (uid != null && rndB != null && rndB.length == 8) {
            byte[] cuid = Arrays.copyOfRange(uid, 0, 2);
            byte[] rndBInv = new byte[8];
            // The SCBK input is rndB followed by its bitwise complement; for example, an rndB byte
            // of 0x3C puts 0xC3 eight positions later.
            for (int i = 0; i < 8; i++) {
                rndBInv[i] = (byte) (~rndB[i]);
            }
            //Generate Secure Channel Symmetric Key (SCBK-Secure Channel Basic Key);
            byte[] tempScbk = new byte[16];
            System.arraycopy(rndB, 0, tempScbk, 0, rndB.length);
            System.arraycopy(rndBInv, 0, tempScbk, 8, rndBInv.length);
            scbk = generatesScbkKey(tempScbk, defaultKey);
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command mSCBK = \n");

            // All three session keys come from the same scbk and cuid and differ only in their
            // label prefix, so they can only be derived once scbk is set.
            sEnc = generateSEncKey(cuid, scbk);
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command mS_ENC = \n");
            sMac1 = generateSMac1Key(cuid, scbk);
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command mS_MAC1 = \n");
            sMac2 = generateSMac2Key(cuid, scbk);
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command mS_MAC2 = \n");
            // The cryptogram encrypts uid followed by rndA. Its MAC is kept in cMac and becomes
            // the chaining value for checking the card's reply in parseAuthentication2Response.
            clientCryptogram = generateClientCryptogram(sEnc, rndA, uid);
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command mClientCryptogram = \n");
            BasicChip.log.putHex(clientCryptogram);
            cMac = computeMac(sMac1, sMac2, zeroIv, clientCryptogram);
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command C_MAC = \n");
            BasicChip.log.putHex(cMac);

            return SecureSessionCommands.buildAuthentication2Command(clientCryptogram, cMac);
        } else {
            BasicChip.log.putt("SecureSessionEngine. getAuthentication2Command RND_B or mUID IS NULL!!!\n");
        }
        return null;
    }

    /**
     * Wraps the fixed PACS request under the active channel. This replaces cMac, so the reply must
     * reach parseGetPacsResponse before any other wrap.
     */
    public byte[] getPacsCommand() {
        BasicChip.log.putt("SecureSessionEngine. getPACSCommand\n");
        byte[] wrapped = wrapMessage(pacsTemplate);
        byte[] pacsCmd = SecureSessionCommands.buildGetPacsCommand(wrapped);
        BasicChip.log.putt("SecureSessionEngine. getPACSCommand pacs cmd = \n");
        BasicChip.log.putHex(pacsCmd);
        return pacsCmd;
    }

    /**
     * Like every wrap, this needs an active channel and replaces cMac.
     */
    public byte[] getTerminationCommand() {
        BasicChip.log.putt("SecureSessionEngine. getTerminationSecureChannelCommand\n");
        return SecureSessionCommands.buildTerminationCommand(wrapMessage(terminationTemplate));
    }

    /**
     * Accepts only a 36-byte response: bytes 2-9 are rndB, 10-17 the UID and 18-33 the reader
     * cryptogram, while bytes 0-1 and 34-35 are not read. Any other length leaves the fields as
     * they were and returns false.
     */
    public boolean parseAuthentication1Response(byte[] response) {
        if (response.length == 36) {
            rndB = Arrays.copyOfRange(response, 2, 10);
            uid = Arrays.copyOfRange(response, 10, 18);
            readerCryptogram = Arrays.copyOfRange(response, 18, 34);
            BasicChip.log.putt("SecureSessionEngine. parseAuthentication1CommandResponse OK mReaderCryptogram = \n");
            BasicChip.log.putHex(readerCryptogram);
            return true;
        } else {
            BasicChip.log.putt("SecureSessionEngine. parseAuthentication2CommandResponse LENGTH NOT CORRECT (should be 36 bytes)\n");
            return false;
        }
    }

    /**
     * Uses rMac as the chaining value, so it must follow parseAuthentication2Response; before that
     * rMac is null and encryptAndMac throws NullPointerException. It also replaces cMac, which the
     * next unwrapMessage checks against.
     */
    public byte[] wrapMessage(byte[] message) {
        return encryptAndMac(message, sEnc, rMac, sMac1, sMac2);
    }

    /**
     * Accepts only a 20-byte response and takes bytes 2-17 as the card's MAC.
     */
    public boolean parseAuthentication2Response(byte[] response) {
        BasicChip.log.putt("SecureSessionEngine. parseAuthentication2CommandResponse\n");
        boolean res = false;
        if (response.length == 20) {
            // rMac is stored before the comparison, so it holds the received value even when the
            // check fails and the method returns false.
            rMac = Arrays.copyOfRange(response, 2, 18);
            BasicChip.log.putt("SecureSessionEngine. parseAuthentication2CommandResponse OK R_MAC = \n");
            // The expected MAC is one padding block (0x80 then 15 zeros) MACed under sMac2, with
            // the client cryptogram's cMac as chaining value, which ties the reply to this
            // handshake.
            byte[] calculatedRMAC = computeMac(sMac1, sMac2, cMac, new byte[]{(byte) 0x80, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            if (Arrays.equals(rMac, calculatedRMAC)) {
                BasicChip.log.putt("SecureSessionEngine. parseAuthentication2CommandResponse Calculated R-MAC and received R-MAC are equals SECURE CHANNEL is ACTIVE!!!####################################\n");
                res = true;
            }
        } else {
            BasicChip.log.putt("SecureSessionEngine. parseAuthentication2CommandResponse LENGTH NOT CORRECT (should be 20 bytes)\n");
        }
        return res;
    }

    /**
     * Resets every key and chain value to null; after this, wrapMessage throws until a new
     * handshake sets rMac again.
     */
    public void clearSessionData() {
        BasicChip.log.putt("SecureSessionEngine. clearSessionData\n");
        scbk = null;
        sEnc = null;
        sMac1 = null;
        sMac2 = null;
        rndA = null;
        rndB = null;
        uid = null;
        readerCryptogram = null;
        clientCryptogram = null;
        cMac = null;
        rMac = null;
    }

    /**
     * Verifies and decrypts a response whose last 16 bytes are its MAC. It returns null if the
     * length is not a positive multiple of 16 and throws on a MAC or padding mismatch. On success
     * it stores the verified MAC in rMac, so the next command chains from it.
     */
    public byte[] unwrapMessage(byte[] message) throws Exception {
        BasicChip.log.putt("SecureSessionEngine. unwrapMessage\n");
        BasicChip.log.putHex(message);

        if (message.length % 16 != 0 || message.length < 16) {
            return null;
        }

        // The MAC is checked against cMac from the last wrapped command, so each unwrap must
        // answer the most recent wrap.
        byte[] lastCMac = cMac;
        //Remove MAC from message
        byte[] msgWithoutMac = Arrays.copyOfRange(message, 0, message.length - 16);
        byte[] macInMsg = Arrays.copyOfRange(message, message.length - 16, message.length);
        BasicChip.log.putt("SecureSessionEngine.unwrapMessage macInMsg\n");
        BasicChip.log.putHex(macInMsg);
        // Only the ciphertext before the MAC is MACed; for a 16-byte message that part is empty,
        // and computeMac pads it to 0x80 followed by 15 zeros.
        byte[] calculatedMac = computeMac(sMac1, sMac2, lastCMac, msgWithoutMac);
        BasicChip.log.putt("SecureSessionEngine.unwrapMessage calculatedMac\n");
        BasicChip.log.putHex(calculatedMac);

        boolean isValid = Arrays.equals(macInMsg, calculatedMac);
        if (!isValid) {
            BasicChip.log.putt("SecureSessionEngine.unwrapMessage MAC NOT EQUALS EXIT ######################\n");
            throw new Exception("Invalid MAC - received = " + Arrays.toString(macInMsg) + " - expected = " + Arrays.toString(calculatedMac));
        } else {
            byte[] decryptedMessageWithoutPadding;
            // A bare 16-byte message carries a MAC but no payload, so it yields an empty array.
            if (message.length > 16) {
                byte[] ivForDecryption = lastCMac;
                // The decryption IV is the complement of the last command MAC, mirroring
                // encryptAndMac, which encrypts with the complement of its chaining value.
                byte[] ivInv = new byte[16];
                for (int i = 0; i < 16; i++) {
                    ivInv[i] = (byte) (~ivForDecryption[i]);
                }

                // The whole message, MAC block included, is decrypted, and the last 16 bytes are
                // dropped afterwards.
                byte[] decryptedMessage = AESCrypt.decrypt(sEnc, ivInv, message);
                byte[] decryptedMessageWithoutMac = Arrays.copyOfRange(decryptedMessage, 0, decryptedMessage.length - 16);
                BasicChip.log.putt("SecureSessionEngine.unwrapMessage decryptedMessageWithoutMac =\n");
                BasicChip.log.putHex(decryptedMessageWithoutMac);
                //Remove padding 80 and 0x00
                int paddingIndex = decryptedMessageWithoutMac.length - 1;
                while (decryptedMessageWithoutMac[paddingIndex] == 0) {
                    paddingIndex--;
                }
                if (decryptedMessageWithoutMac[paddingIndex] != (byte) 0x80) {
                    BasicChip.log.putt("SecureSessionEngine.unwrapMessage Invalid padding!\n");
                    throw new Exception("Invalid padding!");
                }
                decryptedMessageWithoutPadding = Arrays.copyOfRange(decryptedMessageWithoutMac, 0, paddingIndex);
            } else {
                decryptedMessageWithoutPadding = new byte[0];
            }
            BasicChip.log.putt("SecureSessionEngine.unwrapMessage decryptedMessageWithoutPadding = \n");
            BasicChip.log.putHex(decryptedMessageWithoutPadding);
            rMac = calculatedMac;
            return decryptedMessageWithoutPadding;
        }
    }

    //Encrypts the 16-byte input with the given key and the default IV
    public byte[] generatesScbkKey(byte[] rndBAndInverse, byte[] key) {
        BasicChip.log.putt("SecureSessionEngine.generates_SCBK_Key \n");
        return AESCrypt.encrypt(key, AESCrypt.DEFAULT_IV, rndBAndInverse);
    }

    /**
     * Builds a 16-byte block with uid at offset 0 and rndA at offset 8, then encrypts it under the
     * session encryption key; a uid or rndA longer than 8 bytes makes arraycopy throw.
     */
    public byte[] generateClientCryptogram(byte[] sEncKey, byte[] rndA, byte[] uid) {
        BasicChip.log.putt("SecureSessionEngine. generatesClientCryptogram\n");
        byte[] clientCryptogram = new byte[16];
        System.arraycopy(uid, 0, clientCryptogram, 0, uid.length);
        System.arraycopy(rndA, 0, clientCryptogram, 8, rndA.length);
        return AESCrypt.encrypt(sEncKey, AESCrypt.DEFAULT_IV, clientCryptogram);
    }

    /**
     * Encrypts the block sEncLabel, two UID bytes and twelve zeros under scbkKey; UIDbe needs at
     * least two bytes.
     */
    public byte[] generateSEncKey(byte[] UIDbe, byte[] scbkKey) {
        BasicChip.log.putt("SecureSessionEngine.generates_S_ENC_Key \n");
        byte[] label = new byte[16];
        System.arraycopy(sEncLabel, 0, label, 0, 2);
        System.arraycopy(UIDbe, 0, label, 2, 2);
        System.arraycopy(zeroPad12, 0, label, 4, 12);
        return AESCrypt.encrypt(scbkKey, AESCrypt.DEFAULT_IV, label);
    }

    /**
     * Appends 0x80 and then zeros up to the next multiple of 16. Padding is always added, so a
     * 5-byte message becomes 16 bytes (0x80 plus 10 zeros), a 16-byte one becomes 32 and an empty
     * one becomes 16.
     */
    public static byte[] padMessage(byte[] message) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        buffer.append(message, 0, message.length);
        buffer.appendByte(0x80);
        if (buffer.length() % 16 != 0) {
            int length = buffer.length();
            int numberOfBytesRequiredForThisLength = 16;
            int padding = numberOfBytesRequiredForThisLength - (length % numberOfBytesRequiredForThisLength);
            for (int i = 0; i < padding; i++) {
                buffer.appendByte(0x00);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Same derivation as generateSEncKey, with sMac1Label as the prefix.
     */
    public byte[] generateSMac1Key(byte[] UIDbe, byte[] scbkKey) {
        byte[] label = new byte[16];
        BasicChip.log.putt("SecureSessionEngine. generates_S_MAC1_Key\n");
        System.arraycopy(sMac1Label, 0, label, 0, 2);
        System.arraycopy(UIDbe, 0, label, 2, 2);
        System.arraycopy(zeroPad12, 0, label, 4, 12);
        return AESCrypt.encrypt(scbkKey, AESCrypt.DEFAULT_IV, label);
    }

    /**
     * Pads the message, encrypts it under sEncKey with the complement of initialMac as IV, then
     * MACs the ciphertext with initialMac as chaining value. The MAC is also stored in cMac for
     * unwrapMessage to check the reply. The output is the ciphertext followed by the MAC.
     */
    public byte[] encryptAndMac(byte[] message, byte[] sEncKey, byte[] initialMac, byte[] sMac1, byte[] sMac2) {
        byte[] padded = padMessage(message);
        byte[] initialMacInv = new byte[16];
        for (int i = 0; i < 16; i++) {
            initialMacInv[i] = (byte) (~initialMac[i]);
        }
        byte[] encrypted = AESCrypt.encrypt(sEncKey, initialMacInv, padded);
        cMac = computeMac(sMac1, sMac2, initialMac, encrypted);
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        buffer.append(encrypted, 0, encrypted.length);
        buffer.append(cMac, 0, cMac.length);
        BasicChip.log.putt("SecureSessionEngine. wrapMessage wrapped msg = \n");
        BasicChip.log.putHex(buffer.toByteArray());
        return buffer.toByteArray();
    }

    /**
     * Strips two bytes from each end of the response and unwraps the rest, returning null when the
     * plaintext is two bytes long. Any exception, such as a MAC failure, a response too short to
     * strip, or a null from unwrapMessage reaching packsData.length, is logged and turned into
     * null.
     */
    public byte[] parseGetPacsResponse(byte[] response) {
        BasicChip.log.putt("SecureSessionEngine. parseGetPacsCommandResponse\n");
        BasicChip.log.putHex(response);
        byte[] packsData = null;
        try {
            //Remove the 2-byte frame at both ends
            byte[] wrappedMessage = Arrays.copyOfRange(response, 2, response.length - 2);
            packsData = unwrapMessage(wrappedMessage);
            BasicChip.log.putt("SecureSessionEngine. parseGetPacsCommandResponse packsDataWithFrame =\n");
            BasicChip.log.putHex(packsData);
            if (packsData.length == 2) {
                BasicChip.log.putt("PACS is empty, ignore it\n");
                return null;
            } else {
                return packsData;
            }
        } catch (Exception e) {
            BasicChip.log.putt("SecureSessionEngine. parseGetPacsCommandResponse Exception %s\n", e.getMessage());
            return null;
        }
    }

    /**
     * Pads the message unless it is non-empty and already a multiple of 16, then chains through
     * its blocks. Each block but the last is encrypted under mac1Key with the previous result as
     * IV, starting from initialMac, and the last block is encrypted under mac2Key. A 48-byte
     * message takes two mac1Key steps and one mac2Key step; a 16-byte one takes only the mac2Key
     * step.
     */
    public static byte[] computeMac(byte[] mac1Key, byte[] mac2Key, byte[] initialMac, byte[] message) {
        byte[] paddedMsg = message;
        BasicChip.log.putt("SecureSessionEngine. getMAC\n");
        BasicChip.log.putHex(paddedMsg);
        if (paddedMsg.length == 0 || paddedMsg.length % 16 != 0) {
            paddedMsg = SecureSessionEngine.padMessage(paddedMsg);
        }
        byte[] result;
        if (paddedMsg.length > 16) {
            byte[] intermediateMac = initialMac;
            byte[] dataBlocks = paddedMsg;
            // The loop leaves exactly one 16-byte block in dataBlocks for the final mac2Key step.
            do {
                byte[] first16bytes = Arrays.copyOfRange(dataBlocks, 0, 16);
                intermediateMac = AESCrypt.encrypt(mac1Key, intermediateMac, first16bytes);
                dataBlocks = Arrays.copyOfRange(dataBlocks, 16, dataBlocks.length);
            } while (dataBlocks.length > 16);

            result = AESCrypt.encrypt(mac2Key, intermediateMac, dataBlocks);

        } else {
            result = AESCrypt.encrypt(mac2Key, initialMac, paddedMsg);
            BasicChip.log.putt("SecureSessionEngine. getMAC MAC=\n");
            BasicChip.log.putHex(result);
        }
        return result;
    }

    /**
     * Same derivation as generateSEncKey, with sMac2Label as the prefix.
     */
    public byte[] generateSMac2Key(byte[] UIDbe, byte[] scbkKey) {
        byte[] label = new byte[16];
        BasicChip.log.putt("SecureSessionEngine. generates_S_MAC2_Key\n");
        System.arraycopy(sMac2Label, 0, label, 0, 2);
        System.arraycopy(UIDbe, 0, label, 2, 2);
        System.arraycopy(zeroPad12, 0, label, 4, 12);
        return AESCrypt.encrypt(scbkKey, AESCrypt.DEFAULT_IV, label);
    }
}
