/*
 * Runs the printer and scanner controllers over the Bluetooth interface under Robolectric, with
 * the shadowed Bluetooth device tied to a hub object. One test opens both controllers, prints and
 * scans, then drops the link and checks the statuses the listeners received. The other test shows
 * that an absent or disabled adapter makes openService fail, and that findBluetooth returns
 * without throwing when the adapter is absent or has a bonded device.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bixolon.mpos.stub.HubShadows;
import com.bixolon.mpos.stub.StandInHub;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.Set;

@Config(shadows = HubShadows.BluetoothDevice.class)
public class BluetoothLinkTest extends HubTest {
	private static final String MAC = "00:19:01:aa:bb:cc";

	@Test
	public void opensPrintsAndScansOverBluetooth() throws Exception {
		// One object goes into both the test's hub field and HubShadows.hub, so dropLink below
		// acts on the hub that HubShadows holds.
		hub = HubShadows.hub = new StandInHub(10, 40);
		// The adapter must be on before opening; the second test shows that an adapter that is off
		// gives 1022.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MPosControllerPrinter printer = new MPosControllerPrinter();
		MPosControllerScanner scanner = new MPosControllerScanner();
		List<Integer> status = printAndScan(printer, scanner, 4, MAC);

		hub.dropLink();
		// List equality checks order as well, so both 2001 entries must come before both 2000
		// entries.
		assertEquals(List.of(2001, 2001, 2000, 2000), await(status, 4));
		printer.closeService(0);
		scanner.closeService(0);
	}

	@Test
	public void bluetoothAbsentOrOffGives1022() {
		MPosControllerScanner scanner = new MPosControllerScanner();
		scanner.selectInterface(4, MAC);
		// Unsupported Bluetooth and a disabled adapter both make openService return 1022;
		// findBluetooth is called in each state and passes as long as it does not throw.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(1022, scanner.openService(context));
		MPosControllerDevices.getServiceManager().getConnectivityManager().findBluetooth();

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(false);
		assertEquals(1022, scanner.openService(context));
		assertEquals(false, scanner.isOpen());

		adapter.setEnabled(true);
		// getRemoteDevice accepts only upper-case hex addresses, hence toUpperCase; findBluetooth
		// then runs with the bonded device present, again with no result asserted.
		BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC.toUpperCase());
		adapter.setBondedDevices(Set.of(bonded));
		MPosControllerDevices.getServiceManager().getConnectivityManager().findBluetooth();
	}
}
