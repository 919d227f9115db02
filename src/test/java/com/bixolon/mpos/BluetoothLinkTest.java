package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.stub.HubShadows;
import com.bixolon.mpos.stub.StandInHub;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@Config(shadows = HubShadows.BluetoothDevice.class)
public class BluetoothLinkTest extends HubTest {
	private static final String MAC = "00:19:01:aa:bb:cc";

	@Test
	public void opensPrintsAndScansOverBluetooth() throws Exception {
		hub = HubShadows.hub = new StandInHub(10, 40);
		hub.reply(10, ascii("_TEST-3\0"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MPosControllerPrinter printer = new MPosControllerPrinter();
		MPosControllerScanner scanner = new MPosControllerScanner();
		List<Integer> status = new CopyOnWriteArrayList<>();
		List<byte[]> scans = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));
		scanner.addStatusUpdateListener(e -> status.add(e.getStatus()));
		scanner.addDataListener(e -> scans.add(e.getData()));

		printer.selectInterface(4, MAC);
		assertEquals(0, printer.openService(context));
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));
		assertEquals(0, scanner.openService(context));
		assertEquals(List.of(2001, 2001), await(status, 2));

		assertEquals(0, printer.printText("Total", new FontAttribute()));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (byte[] part : new byte[][] {CommandPrinter.ALIGNMENT_LEFT, CommandPrinter.DEVICE_FONT_A, CommandPrinter.UNDERLINE_OFF,
				CommandPrinter.EMPHASIZED_OFF, CommandPrinter.REVERSE_OFF, CommandPrinter.CHARACTER_SIZE, ascii("Total\0")}) {
			text.write(part);
		}
		assertArrayEquals(text.toByteArray(), hub.next(10));
		hub.send(40, ascii("4901234567894"));
		assertArrayEquals(ascii("4901234567894"), await(scans, 1).get(0));

		hub.dropLink();
		assertEquals(List.of(2001, 2001, 2000, 2000), await(status, 4));
		printer.closeService(0);
		scanner.closeService(0);
	}

	@Test
	public void bluetoothAbsentOrOffGives1022() {
		MPosControllerScanner scanner = new MPosControllerScanner();
		scanner.selectInterface(4, MAC);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(1022, scanner.openService(context));
		MPosControllerDevices.getServiceManager().getConnectivityManager().findBluetooth();

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(false);
		assertEquals(1022, scanner.openService(context));
		assertEquals(false, scanner.isOpen());

		adapter.setEnabled(true);
		BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC.toUpperCase());
		adapter.setBondedDevices(Set.of(bonded));
		MPosControllerDevices.getServiceManager().getConnectivityManager().findBluetooth();
	}
}
