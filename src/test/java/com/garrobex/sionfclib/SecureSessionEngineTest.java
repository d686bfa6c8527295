/*
 * Runs SecureSessionEngine through a full exchange with SecureReaderStandIn: two authentication
 * steps, a MAC-checked PACS read and termination. Single flipped bits in responses must be
 * rejected. Separately, it checks that AESCrypt is AES-128 in CBC mode with no padding, against a
 * published single-block vector and a two-block chain.
 */
package com.garrobex.sionfclib;

import static com.garrobex.sionfclib.TestTagInterface.hex;
import static org.junit.Assert.*;

import java.util.Arrays;

import com.garrobex.sionfclib.stub.SecureReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionEngineTest {
	@Test
	public void sessionReadsPacs() throws Exception {
		SecureSessionEngine e = SecureSessionEngine.getInstance(RuntimeEnvironment.getApplication());
		byte[] pacs = hex("03 06 01 23 45 67");
		SecureReaderStandIn reader = new SecureReaderStandIn(new byte[16], hex("0102030405060708"), pacs);

		byte[] auth1 = e.getAuthentication1Command();
		// Only the five header bytes are fixed here, and the rest of the command is not checked.
		assertArrayEquals(hex("FF 72 01 80 08"), Arrays.copyOf(auth1, 5));
		assertTrue(e.parseAuthentication1Response(reader.transmit(auth1)));
		byte[] auth2 = reader.transmit(e.getAuthentication2Command());
		byte[] badRMac = auth2.clone();
		// After a corrupted response fails, the untouched response must still pass, so a rejected
		// parse leaves the session usable.
		badRMac[5] ^= 1;
		assertFalse(e.parseAuthentication2Response(badRMac));
		assertTrue(e.parseAuthentication2Response(auth2));

		byte[] answer = reader.transmit(e.getPacsCommand());
		byte[] badMac = answer.clone();
		// Flips the byte just before the two trailing bytes, which must make the whole response
		// parse to null.
		badMac[badMac.length - 3] ^= 1;
		assertNull(e.parseGetPacsResponse(badMac));
		// A good answer yields the PACS bytes followed by the 90 00 status.
		assertArrayEquals(hex("03 06 01 23 45 67 90 00"), e.parseGetPacsResponse(answer));

		byte[] end = reader.transmit(e.getTerminationCommand());
		// Drops two leading and two trailing bytes before unwrapping, leaving the wrapped status
		// 90 00.
		assertArrayEquals(hex("90 00"), e.unwrapMessage(Arrays.copyOfRange(end, 2, end.length - 2)));
		assertNull(e.parseGetPacsResponse(reader.transmit(e.getPacsCommand()))); // session ended: a status word alone
	}

	@Test
	public void aes128CbcWithoutPadding() {
		// FIPS-197 C.1
		byte[] key = hex("000102030405060708090A0B0C0D0E0F");
		// One 16-byte block in gives exactly 16 bytes out, so no padding block is added.
		byte[] c = AESCrypt.encrypt(key, AESCrypt.DEFAULT_IV, hex("00112233445566778899AABBCCDDEEFF"));
		assertArrayEquals(hex("69C4E0D86A7B0430D8CDB78070B4C55A"), c);
		// CBC: the second block is chained on the first
		byte[] two = AESCrypt.encrypt(key, AESCrypt.DEFAULT_IV, hex("00112233445566778899AABBCCDDEEFF 00000000000000000000000000000000"));
		// The second plaintext block is zero, so its CBC output depends only on the first
		// ciphertext block.
		assertEquals(32, two.length);
		assertArrayEquals(AESCrypt.encrypt(key, AESCrypt.DEFAULT_IV, c), Arrays.copyOfRange(two, 16, 32));
		// Decryption with the same key and IV returns both blocks unchanged.
		assertArrayEquals(hex("00112233445566778899AABBCCDDEEFF 00000000000000000000000000000000"), AESCrypt.decrypt(key, AESCrypt.DEFAULT_IV, two));
	}
}
