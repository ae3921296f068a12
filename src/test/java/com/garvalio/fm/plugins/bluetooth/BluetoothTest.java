/*
 * Drives the fm.bluetooth plugin in its BlueToothApi and SystemBlueTooth forms through
 * HostActivity, with Robolectric's adapter, remote devices and sockets in place of a radio. Each
 * test picks a version with startWith, which names it in the meta-data and clears the load
 * messages. It then sends radio broadcasts, device broadcasts or socket bytes, and compares
 * host.results against the exact expected sequence. The two versions report the same events in
 * different words: true and false against yesOpen, noOpen, yesConnect and noConnect.
 */
package com.garvalio.fm.plugins.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.example.HostTest;
import com.garvalio.fm.plugins.fmbluetooth.SystemBlueTooth;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

/** Both versions of fm.bluetooth, with Robolectric's radio and remote devices. */
public class BluetoothTest extends HostTest {

    private static final String GPS = "00:11:22:33:44:55";

    /** A remote device that refuses every connection. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        @Implementation
        protected void connect() throws IOException {
            throw new IOException("refused");
        }
    }

    private ShadowBluetoothAdapter radio(boolean enabled) {
        // Returns the shadow so a test can chain more setup, such as bonded devices, after
        // choosing the radio state.
        ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
        radio.setEnabled(enabled);
        return radio;
    }

    private BluetoothDevice device(String address, String name) {
        // The test that reads getBluetoothName relies on the name set here for the address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void startWith(Class<?> version) {
        // Grant and name come before start; clearing results afterwards drops the load-time
        // reports, so a test compares only what its own calls cause.
        grant(Permission.BLUETOOTH_PERMISSION);
        name("fm.bluetooth", version);
        start();
        host.results.clear();
    }

    private void radioTurns(int state) {
        // Fakes the system's adapter state broadcast; the idle lets the plugin's receiver run
        // before the next step.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /** Waits for the plugin's connected socket and feeds it NMEA text. */
    private void feed(String text) throws Exception {
        // mSocket is private, so it is read by reflection on whatever class serves fm.bluetooth;
        // getDeclaredField needs that class itself to declare it.
        Field field = Model.getPluginManager().getPlugin("fm.bluetooth").getClass().getDeclaredField("mSocket");
        field.setAccessible(true);
        // Waits for both a socket and at least one result, the connection report, before any bytes
        // are written to it.
        await(() -> {
            try {
                return field.get(Model.getPluginManager().getPlugin("fm.bluetooth")) != null && host.results.size() > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The count taken before writing lets the wait end on the first new result; each feed here
        // is expected to give one record.
        int before = host.results.size();
        shadowOf((BluetoothSocket) field.get(Model.getPluginManager().getPlugin("fm.bluetooth")))
                .getInputStreamFeeder().write(text.getBytes());
        await(() -> host.results.size() > before);
    }

    @Test
    public void loadReportsTheRadioAndItsChanges() {
        // No version is named here, so fm.bluetooth is whatever the host loads by default; results
        // are not cleared, so the first line is the load's report with the radio enabled.
        radio(true);
        grant(Permission.BLUETOOTH_PERMISSION);
        start();
        radioTurns(BluetoothAdapter.STATE_OFF);
        radioTurns(BluetoothAdapter.STATE_TURNING_ON);
        radioTurns(BluetoothAdapter.STATE_ON);
        assertEquals("[fm.bluetooth blueToothState true, fm.bluetooth broadcastBluetoothState true, "
                + "fm.bluetooth broadcastBluetoothState noOpen, fm.bluetooth broadcastBluetoothState true]", host.results.toString());
    }

    @Test
    public void loadReportsADenialOrNoRadio() throws Exception {
        // No permission is granted, so the load asks; the fragment's permission callback is then
        // called directly with a denial, standing in for the user's answer.
        start();
        host.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG)
                .onRequestPermissionsResult(32, Permission.BLUETOOTH_PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("[fm.bluetooth permissionDenied permission denied]", host.results.toString());
        // The second start builds a new HostActivity, so host and its results are new. With no
        // adapter support the load reports false, and searchBluetooth gives no answer at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        grant(Permission.BLUETOOTH_PERMISSION);
        start();
        assertEquals("[fm.bluetooth blueToothState false]", host.results.toString());
        call("fm.bluetooth", "searchBluetooth", "{}");
        assertEquals("[]", answers.toString());
    }

    @Test
    public void blueToothApiPairsSearchesAndOpensTheSettings() throws Exception {
        pairSearchAndSettings(BlueToothApi.class);
    }

    @Test
    public void systemBlueToothPairsSearchesAndOpensTheSettings() throws Exception {
        pairSearchAndSettings(SystemBlueTooth.class);
    }

    private void pairSearchAndSettings(Class<?> version) throws Exception {
        // Two bonded devices; pair and searchBluetooth are each expected to report both, and the
        // device found by broadcast follows.
        radio(true).setBondedDevices(new HashSet<>(Arrays.asList(device(GPS, "GPS"), device("00:11:22:33:44:66", "Log"))));
        startWith(version);
        // The SystemBlueTooth version is first sent openAndCloseBlueTooth, as in each of its
        // tests, and the report that gives is cleared.
        if (version == SystemBlueTooth.class) {
            call("fm.bluetooth", "openAndCloseBlueTooth", "{}");
            host.results.clear();
        }
        call("fm.bluetooth", "pair", "{}");
        call("fm.bluetooth", "searchBluetooth", "{}");
        BluetoothDevice found = device("66:77:88:99:AA:BB", "Found");
        // Fakes the discovery broadcast for one new device; each device is reported as JSON with
        // its address under value and its name.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        String bonded = "fm.bluetooth blueEquipmentData {\"value\":\"" + GPS + "\",\"name\":\"GPS\"}, "
                + "fm.bluetooth blueEquipmentData {\"value\":\"00:11:22:33:44:66\",\"name\":\"Log\"}";
        assertEquals("[" + bonded + ", " + bonded + ", fm.bluetooth blueEquipmentData {\"value\":\"66:77:88:99:AA:BB\",\"name\":\"Found\"}]",
                host.results.toString());
        // With the radio on, openBlueTooth starts nothing; once the radio is off, it opens the
        // system Bluetooth settings.
        call("fm.bluetooth", "openBlueTooth", "{}");
        assertNull(shadowOf(host).getNextStartedActivity());
        radio(false);
        call("fm.bluetooth", "openBlueTooth", "{}");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void systemBlueToothReportsTheRadioInItsOwnWords() throws Exception {
        // Starts with the radio off; the reports use this version's words noOpen, yesOpen and
        // NoBlueTooth in place of true and false.
        radio(false);
        startWith(SystemBlueTooth.class);
        call("fm.bluetooth", "openAndCloseBlueTooth", "{}");
        radioTurns(BluetoothAdapter.STATE_ON);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        call("fm.bluetooth", "openAndCloseBlueTooth", "{}");
        assertEquals("[fm.bluetooth blueToothState noOpen, fm.bluetooth broadcastBluetoothState noOpen, "
                + "fm.bluetooth blueToothState yesOpen, fm.bluetooth blueToothState NoBlueTooth]", host.results.toString());
    }

    @Test
    public void blueToothApiConnectsReadsGgaAndCloses() throws Exception {
        // Setting the device's name before connecting lets getBluetoothName return GPS later.
        radio(true);
        device(GPS, "GPS");
        startWith(BlueToothApi.class);
        call("fm.bluetooth", "startBlueTooth", "{blueToothAddress: '" + GPS + "'}");
        // Position arrives as degrees and minutes: 3954.1234 N is 39 + 54.1234/60 = 39.90205666,
        // and 11623.4567 E is 116 + 23.4567/60 = 116.390945; the altitude 545.4 becomes height.
        feed("$GPGGA,123519,3954.1234,N,11623.4567,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        // The GSA sentence is expected to give nothing, while the GNGGA one counts as GGA:
        // 3930.0000 is 39.5, and 11605.0000 is 116 + 5/60 = 116.08333333.
        feed("$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39\r\n$GNGGA,123520,3930.0000,N,11605.0000,E,1,08,0.9,12.0,M,46.9,M,,*47\r\n");
        // South and west give negative degrees, -30.0 and -70.0; with the altitude unit F instead
        // of M, the expected record has no height.
        feed("$GPGGA,123521,3000.0000,S,07000.0000,W,1,08,0.9,7.5,F,46.9,M,,*47\r\n");
        assertEquals("[fm.bluetooth connectBlue true, "
                + "fm.bluetooth latitudeLonData {\"height\":\"545.4\",\"latitude\":\"39.90205666\",\"longitude\":\"116.390945\"}, "
                + "fm.bluetooth latitudeLonData {\"height\":\"12.0\",\"latitude\":\"39.5\",\"longitude\":\"116.08333333\"}, "
                + "fm.bluetooth latitudeLonData {\"latitude\":\"-30.0\",\"longitude\":\"-70.0\"}]", host.results.toString());
        // The getters answer by return value through call; after closeClient they give empty
        // strings and false.
        assertEquals(true, call("fm.bluetooth", "getConnectionState", "{}"));
        assertEquals(GPS, call("fm.bluetooth", "getBluetoothAddress", "{}"));
        assertEquals("GPS", call("fm.bluetooth", "getBluetoothName", "{}"));
        call("fm.bluetooth", "closeClient", "{}");
        assertEquals("", call("fm.bluetooth", "getBluetoothAddress", "{}"));
        assertEquals("", call("fm.bluetooth", "getBluetoothName", "{}"));
        assertEquals(false, call("fm.bluetooth", "getConnectionState", "{}"));
    }

    @Test
    public void systemBlueToothConnectsAndReadsGga() throws Exception {
        radio(true);
        startWith(SystemBlueTooth.class);
        call("fm.bluetooth", "openAndCloseBlueTooth", "{}");
        host.results.clear();
        call("fm.bluetooth", "startBlueTooth", "{blueToothAddress: '" + GPS + "'}");
        // Only the GGA line is expected to report: 3150.7830 N is 31 + 50.783/60 = 31.84638333,
        // and 12130.0000 E is 121.5.
        feed("$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39\r\n$GPGGA,123519,3150.7830,N,12130.0000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        // Closing adds no line of its own to the expected results.
        call("fm.bluetooth", "closeClient", "{}");
        assertEquals("[fm.bluetooth connectBlue yesConnect, "
                + "fm.bluetooth latitudeLonData {\"height\":\"545.4\",\"latitude\":\"31.84638333\",\"longitude\":\"121.5\"}]",
                host.results.toString());
    }

    @Test
    @Config(shadows = RefusingSocket.class)
    public void aRefusedConnectionIsReportedByBothVersions() throws Exception {
        // Both versions run in one test under the refusing socket; the second startWith builds a
        // new host naming the other version, and each refusal is awaited rather than checked at
        // once.
        radio(true);
        startWith(BlueToothApi.class);
        call("fm.bluetooth", "startBlueTooth", "{blueToothAddress: '" + GPS + "'}");
        await(() -> host.results.contains("fm.bluetooth connectBlue false"));
        startWith(SystemBlueTooth.class);
        call("fm.bluetooth", "openAndCloseBlueTooth", "{}");
        call("fm.bluetooth", "startBlueTooth", "{blueToothAddress: '" + GPS + "'}");
        await(() -> host.results.contains("fm.bluetooth connectBlue noConnect"));
    }
}
