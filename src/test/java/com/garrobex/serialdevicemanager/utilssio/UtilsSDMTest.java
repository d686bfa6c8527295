/*
 * Tests UtilsSDM's helpers: sound playback on the shared static MediaPlayer, where a priority flag
 * decides whether a new sound replaces the one playing; saving a resource as an alarm and finding
 * it again by name; MAC and IP validation; hex formatting; string and integer lists kept in
 * preferences; and the version string. waitPlaying polls the shared player until it plays the
 * expected source, and ShadowMediaPlayer needs media info registered for each URI before it can
 * prepare it.
 */
package com.garrobex.serialdevicemanager.utilssio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsSDMTest {
    /** Waits until the shared player plays the sound. */
    static void waitPlaying(Context app, Uri sound) throws InterruptedException {
        // Loops up to 500 times, sleeping 10 ms each time, until the shared player exists, is
        // playing and its data source is the expected URI.
        for (int i = 0; i < 500 && !(UtilsSDM.mediaPlayer != null && UtilsSDM.mediaPlayer.isPlaying()
                && DataSource.toDataSource(app, sound).equals(shadowOf(UtilsSDM.mediaPlayer).getDataSource())); i++) {
            if (UtilsSDM.mediaPlayer != null && shadowOf(UtilsSDM.mediaPlayer).getOnCompletionListener() != null)
                shadowOf(Looper.getMainLooper()).idle();   // the prepared event once the first call set its listeners
            Thread.sleep(10);
        }
        assertTrue(UtilsSDM.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(app, sound), shadowOf(UtilsSDM.mediaPlayer).getDataSource());
    }

    @Test
    public void aLowPrioritySoundLeavesThePlayingOneAHighPriorityOneReplacesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Uri first = Uri.parse("content://media/internal/audio/media/1"), low = Uri.parse("content://media/internal/audio/media/2"),
                high = Uri.parse("content://media/internal/audio/media/3");
        // Each source is registered with a 60000 ms duration and a 0 ms preparation delay, so it
        // prepares at once and is still playing when checked.
        for (Uri u : new Uri[]{first, low, high}) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(60000, 0));
        UtilsSDM.doPlaysound(app, first.toString(), false);
        waitPlaying(app, first);
        UtilsSDM.doPlaysound(app, low.toString(), false);
        // Neither a low-priority sound nor a high-priority call with an empty path replaces the
        // one playing: after 200 ms the first sound is still playing.
        UtilsSDM.doPlaysound(app, "", true);
        Thread.sleep(200);
        waitPlaying(app, first);
        UtilsSDM.doPlaysound(app, high.toString(), true);
        waitPlaying(app, high);
    }

    @Test
    public void aResourceSavedAsAnAlarmIsReadBackThroughItsUri() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The resource's bytes are saved under the name "beep", and looking that name up later
        // gives the same URI.
        Uri saved = UtilsSDM.saveas(app, R.drawable.ic_filter, "beep");
        assertEquals(saved, UtilsSDM.pathAlarmsFileToUri(app, "beep"));
        try (InputStream in = app.getContentResolver().openInputStream(saved);
             InputStream res = app.getResources().openRawResource(R.drawable.ic_filter)) {
            assertArrayEquals(res.readAllBytes(), in.readAllBytes());
        }
    }

    @Test
    public void macAndIpChecks() {
        // Twelve hex digits without separators come back grouped in pairs with colons.
        assertEquals("AA:BB:CC:DD:EE:0F", UtilsSDM.prepareValidateBluetoothMac("AABBCCDDEE0F"));
        // a letter O typed for a zero is taken as 0
        assertEquals("00:11:22:33:44:50", UtilsSDM.prepareValidateBluetoothMac("OO:11:22:33:44:5O"));
        // Eleven digits, a non-hex G, a trailing colon and null each give an empty string instead
        // of an address.
        for (String bad : new String[]{"AABBCCDDEE0", "AABBCCDDEEGG", "AA:BB:CC:DD:EE:FF:", null})
            assertEquals("", UtilsSDM.prepareValidateBluetoothMac(bad));
        // validateMAC also accepts dashes and lowercase hex, but not five groups.
        assertTrue(UtilsSDM.validateMAC("aa-bb-cc-dd-ee-ff"));
        assertFalse(UtilsSDM.validateMAC("AA:BB:CC:DD:EE"));

        assertTrue(UtilsSDM.validateIP("192.168.100.250"));
        assertTrue(UtilsSDM.validateIP("0.0.0.0"));
        for (String bad : new String[]{"192.168.1.256", "10.0.0", "10.0.0.1.5", "a.b.c.d"})
            assertFalse(bad, UtilsSDM.validateIP(bad));
    }

    @Test
    public void hexPreferencesAndVersion() {
        // Each byte becomes two lowercase hex digits with no sign extension: 0xFF gives ff and
        // 0x80 gives 80.
        assertEquals("000a7fff80", UtilsSDM.bytesToHex(new byte[]{0, 0x0A, 0x7F, (byte) 0xFF, (byte) 0x80}));

        Context ctx = RuntimeEnvironment.getApplication();
        // Negative numbers and values above 16 bits survive the round trip.
        UtilsSDM.setIntegerArrayPref(ctx, "ints", new ArrayList<>(Arrays.asList(3, -1, 70000)));
        assertEquals(Arrays.asList(3, -1, 70000), UtilsSDM.getIntegerArrayPref(ctx, "ints"));
        // Strings holding commas and quotes, and the empty string, come back as they were, so the
        // stored form keeps the items apart.
        UtilsSDM.setStringArrayPref(ctx, "strs", new ArrayList<>(Arrays.asList("a", "b,\"c\"", "")));
        assertEquals(Arrays.asList("a", "b,\"c\"", ""), UtilsSDM.getStringArrayPref(ctx, "strs"));
        // an empty list removes the stored one
        UtilsSDM.setIntegerArrayPref(ctx, "ints", new ArrayList<>());
        assertTrue(UtilsSDM.getIntegerArrayPref(ctx, "ints").isEmpty());
        // A key that was never stored reads back as an empty list rather than null.
        assertTrue(UtilsSDM.getStringArrayPref(ctx, "none").isEmpty());

        assertEquals("SerialDeviceManager ver: 1.9.61", UtilsSDM.initVersionInfo());
        assertEquals("SerialDeviceManager ver: 1.9.61", ConstantsSdm.VER_INFO);
    }
}
