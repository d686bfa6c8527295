// Stand-in for the reader device's secure-session side (no device in tests). It answers the library's
// FF 72 commands as the reader would, computing each answer with AES-128 CBC (no padding) from its key
// and what it is sent; it holds one card whose PACS it reports.
package com.garrobex.sionfclib.stub;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureReaderStandIn {
	private static final byte[] ZERO = new byte[16];
	private final byte[] key;
	private final byte[] uid;
	private final byte[] pacs;
	private byte[] rndA, sEnc, sMac1, sMac2, lastMac;

	public SecureReaderStandIn(byte[] key, byte[] uid, byte[] pacs) {
		this.key = key;
		this.uid = uid;
		this.pacs = pacs;
	}

	/** The reader's answer to one command: step, length, value, 90 00; or a 2-byte status on error. */
	public byte[] transmit(byte[] cmd) {
		if (cmd[0] != (byte) 0xFF || cmd[1] != 0x72) {
			return new byte[]{0x6D, 0x00};
		}
		byte[] in = Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF));
		switch (cmd[2]) {
		case 1: {
			rndA = in;
			byte[] rndB = new byte[8];
			new SecureRandom().nextBytes(rndB);
			byte[] b = new byte[16];
			for (int i = 0; i < 8; i++) {
				b[i] = rndB[i];
				b[8 + i] = (byte) ~rndB[i];
			}
			byte[] scbk = aes(Cipher.ENCRYPT_MODE, key, ZERO, b);
			sEnc = aes(Cipher.ENCRYPT_MODE, scbk, ZERO, label(0x82));
			sMac1 = aes(Cipher.ENCRYPT_MODE, scbk, ZERO, label(0x01));
			sMac2 = aes(Cipher.ENCRYPT_MODE, scbk, ZERO, label(0x02));
			byte[] readerCryptogram = aes(Cipher.ENCRYPT_MODE, sEnc, ZERO, cat(rndA, rndB));
			return answer(cmd, cat(cat(rndB, uid), readerCryptogram));
		}
		case 2: {
			byte[] cc = Arrays.copyOfRange(in, 0, 16);
			byte[] cMac = Arrays.copyOfRange(in, 16, 32);
			if (sEnc == null || !Arrays.equals(cc, aes(Cipher.ENCRYPT_MODE, sEnc, ZERO, cat(uid, rndA)))
					|| !Arrays.equals(cMac, mac(ZERO, cc))) {
				return new byte[]{0x69, (byte) 0x82};
			}
			byte[] one = new byte[16];
			one[0] = (byte) 0x80;
			lastMac = mac(cMac, one);
			return answer(cmd, lastMac);
		}
		case 3: {
			byte[] enc = Arrays.copyOfRange(in, 0, in.length - 16);
			byte[] cMac = Arrays.copyOfRange(in, in.length - 16, in.length);
			if (lastMac == null || !Arrays.equals(cMac, mac(lastMac, enc))) {
				return new byte[]{0x69, (byte) 0x88};
			}
			byte[] apdu = aes(Cipher.DECRYPT_MODE, sEnc, not(lastMac), enc);
			// FF 70 07 6B Lc: A0 asks for the PACS, A1 ends the session
			boolean getPacs = apdu[5] == (byte) 0xA0;
			byte[] reply = cat(getPacs ? pacs : new byte[0], new byte[]{(byte) 0x90, 0x00});
			byte[] padded = Arrays.copyOf(reply, (reply.length + 16) / 16 * 16);
			padded[reply.length] = (byte) 0x80;
			byte[] encReply = aes(Cipher.ENCRYPT_MODE, sEnc, not(cMac), padded);
			lastMac = mac(cMac, encReply);
			byte[] out = answer(cmd, cat(encReply, lastMac));
			if (!getPacs) {
				sEnc = null;
				lastMac = null;
			}
			return out;
		}
		default:
			return new byte[]{0x6A, (byte) 0x86};
		}
	}

	private byte[] label(int second) {
		byte[] l = new byte[16];
		l[0] = 0x01;
		l[1] = (byte) second;
		l[2] = uid[0];
		l[3] = uid[1];
		return l;
	}

	// CBC-MAC: every block but the last with S-MAC1, the last with S-MAC2
	private byte[] mac(byte[] iv, byte[] m) {
		if (m.length > 16) {
			byte[] c = aes(Cipher.ENCRYPT_MODE, sMac1, iv, Arrays.copyOf(m, m.length - 16));
			iv = Arrays.copyOfRange(c, c.length - 16, c.length);
		}
		return aes(Cipher.ENCRYPT_MODE, sMac2, iv, Arrays.copyOfRange(m, m.length - 16, m.length));
	}

	private static byte[] answer(byte[] cmd, byte[] value) {
		return cat(cat(new byte[]{cmd[2], (byte) value.length}, value), new byte[]{(byte) 0x90, 0x00});
	}

	private static byte[] not(byte[] a) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) ~a[i];
		}
		return r;
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] aes(int mode, byte[] k, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
