/*
 * Robolectric tests of the PCLFileSharing singleton, driven through callbacks that put each result
 * on a blocking queue, which next() polls while idling the main looper. Because the singleton
 * outlives a test, freshProcess resets its fields by reflection before each test and shutdown
 * stops it after. The tests cover a full upload, list, download, commit and delete cycle, calls
 * refused before start and errno results, the TMS update path against a bound PclService, and LLT
 * mode over a shadowed USB link.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alnolix.pclutilities.IngenicoUsbId;
import com.alnolix.pclutilities.PclUtilitiesTest;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import host.AndroidHostRunner;
import host.ShadowUsbLink;
import host.ShadowUsbPermission;

/** File sharing with the terminal, and its update from the TMS parameters. */
@RunWith(AndroidHostRunner.class)
public class PCLFileSharingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PCLFileSharing sharing = PCLFileSharing.getSharedInstance();
    /**
     * Receives whatever the callbacks report: result values, file arrays, progress strings or
     * exceptions.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /** The singleton lives as long as the app's process: each test is a process of its own. */
    @Before
    public void freshProcess() throws Exception {
        // These fields are reset to look like a fresh process; mBound gets FALSE because Field.set
        // rejects null for a primitive boolean.
        for (String name : new String[] {"mContext", "mPclService", "mUsbReceiver", "mBound"}) {
            java.lang.reflect.Field field = PCLFileSharing.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(sharing, name.equals("mBound") ? Boolean.FALSE : null);
        }
    }

    @org.junit.After
    public void shutdown() {
        sharing.shutdown();
    }

    private PclService bindable() {
        // Registers the binder of a real created service, so a bindService call for PclService
        // connects to it.
        PclService service = Robolectric.buildService(PclService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class),
                service.onBind(new Intent(app, PclService.class)));
        return service;
    }

    private Object next() throws InterruptedException {
        Object result = null;
        // Up to 500 rounds of 20 ms, about 10 s; each round runs the main looper's pending work,
        // where callbacks are posted. A timeout returns null, which fails the caller's assertion.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return result;
    }

    @Test
    public void filesAreUploadedListedDownloadedAndDeleted() throws Exception {
        File local = new File(app.getFilesDir(), "PARAM.TXT");
        Files.write(local.toPath(), "amount=100".getBytes());
        File downloads = new File(app.getCacheDir(), "downloads");
        downloads.mkdirs();

        // Port 6000 is accepted; port 0 is refused in the next test.
        sharing.start(6000, true, results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        assertTrue(sharing.isStarted());
        sharing.upload(local, "/HOST", results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        // each file counted once, in order, the last one by the end of the upload
        sharing.upload(List.of(local, local, local), "/HOST", (sent, total, result) -> results.add(sent + "/" + total + " " + result));
        // Progress arrives once per file in order: 1/3, 2/3, then 3/3.
        for (int sent = 1; sent <= 3; sent++) {
            assertEquals(sent + "/3 PCLFileSharingResultOk", next());
        }
        sharing.list("/HOST", results::add);
        TeliumFile[] files = (TeliumFile[]) next();
        // Four uploads of the same name leave one file on the terminal.
        assertEquals(1, files.length);
        assertEquals("PARAM.TXT", files[0].getName());
        sharing.download("/HOST/PARAM.TXT", downloads.getPath(), results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        // The downloaded bytes must equal what was written locally.
        assertArrayEquals("amount=100".getBytes(), Files.readAllBytes(new File(downloads, "PARAM.TXT").toPath()));
        sharing.commitSession(results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        sharing.delete("/HOST/PARAM.TXT", results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        sharing.list("/HOST", results::add);
        assertEquals(0, ((TeliumFile[]) next()).length);
        sharing.stop(false, results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        assertFalse(sharing.isStarted());
    }

    @Test
    public void refusedCallsAndErrnoResults() throws Exception {
        // Before start, calls are refused with a connection error.
        sharing.upload(new File("PARAM.TXT"), "/HOST", results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultConnectionError, next());
        sharing.restartSession(results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultConnectionError, next());
        sharing.start(0, true, results::add);
        // A port of 0 is rejected as an invalid parameter.
        assertEquals(PCLFileSharingResult.PCLFileSharingResultInvalidParameterError, next());

        // as the USB receiver's worker does: a thread without a Looper
        Thread worker = new Thread(() -> sharing.stop(results::add));
        worker.setUncaughtExceptionHandler((thread, e) -> results.add(e));
        worker.start();
        worker.join();
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());

        sharing.start(6000, true, results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        sharing.upload(new File(app.getFilesDir(), "MISSING.TXT"), "/HOST", results::add);
        PCLFileSharingResult missing = (PCLFileSharingResult) next();
        assertEquals(PCLFileSharingResult.PCLFileSharingResultErrno, missing);
        // The errno result carries its negative code in getValue.
        assertEquals(-2, missing.getValue());
        sharing.download("/HOST/MISSING.TXT", app.getCacheDir().getPath(), results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultErrno, next());
        // A missing directory lists as null, mapped to "none".
        sharing.list("/NOWHERE", files -> results.add(files == null ? "none" : files));
        assertEquals("none", next());
        sharing.stop(false, results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
    }

    @Test
    public void updateRunsFromTheServerAndRestoresTheTerminalsParameters() throws Exception {
        PclService service = bindable();
        // unbinding calls no onServiceDisconnected, as on Android
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        byte[] resp = new byte[4];
        // Parameters written to the terminal first, which the update must leave in place.
        assertTrue(service.tmsWriteParam(new TmsParam("tms.example", "443", "T1", "profile"), resp));
        List<Intent> events = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(PCLFileSharing.NTPT3_EVENT_INTENT), Context.RECEIVER_NOT_EXPORTED);

        sharing.startAndLaunchDoUpdate(app, "pairing_addr.txt", 6001, results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        PclServiceTest.await(() -> !events.isEmpty(), "update ended");
        // The first intent must carry the end extra, and the server is stopped once the update
        // ends.
        assertTrue(events.get(0).getBooleanExtra(PCLFileSharing.NTPT3_EVENT_END_EXTRA, false));
        assertFalse(sharing.isStarted());

        TmsParam terminal = new TmsParam();
        assertTrue(service.tmsReadParam(terminal, resp));
        // A zero first response byte with the same four values shows the parameters were restored;
        // the network type was never set, so it reads null.
        assertEquals(0, resp[0]);
        assertEquals(List.of("tms.example", "443", "T1", "profile"), List.of(terminal.getTarget(),
                terminal.getPort(), terminal.getIdentifier(), terminal.getCurrentSslProfile()));
        assertNull(terminal.getNetworkType());

        // the next update binds the service again, and its server failing to start lets it go
        events.clear();
        // Port 0 makes the server fail to start, so the update binds the service and lets it go.
        sharing.startAndLaunchDoUpdate(app, "pairing_addr.txt", 0, results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultInvalidParameterError, next());
        // Two unbound connections: the first update's and this one's.
        PclServiceTest.await(() -> !events.isEmpty() && shadowOf(app).getUnboundServiceConnections().size() == 2, "bound again and let go");
        service.onDestroy();
    }

    @Test
    public void lltModeLinksOverUsbAndAsksForAttachedTerminals() throws Exception {
        PclService service = bindable();
        List<String> states = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice plugged = PclUtilitiesTest.usbTerminal(IngenicoUsbId.VENDOR_INGENICO, "/dev/bus/usb/002/002");
        // The plugged terminal is added without permission; starting LLT mode must request it.
        shadowOf(usb).addOrUpdateUsbDevice(plugged, false);

        sharing.startAsLLTMode(app, "pairing_addr.txt", results::add);
        assertEquals(PCLFileSharingResult.PCLFileSharingResultOk, next());
        assertTrue(usb.hasPermission(plugged));
        // the terminal speaks until it is heard: the link drops what comes before the stack takes it
        PclServiceTest.await(() -> {
            try {
                ((ShadowUsbLink) Shadow.extract(ShadowUsbPermission.opened(plugged))).toApp().write(0);
            } catch (RuntimeException | java.io.IOException notYet) {
                return false;
            }
            return states.contains("CONNECTED");
        }, "USB link up");

        // the user refuses the attached terminal: the server stops
        UsbDevice attached = PclUtilitiesTest.usbTerminal(IngenicoUsbId.VENDOR_INGENICO, "/dev/bus/usb/001/003");
        shadowOf(usb).addOrUpdateUsbDevice(attached, false);
        // Makes the next permission request fail, as when the user refuses.
        ShadowUsbPermission.refuse = true;
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, attached));
        // A refused attached terminal stops the server.
        PclServiceTest.await(() -> !sharing.isStarted(), "server stopped when the attached terminal was refused");
        assertFalse(usb.hasPermission(attached));
        // Shutdown and the service's destruction must bring the USB link down, seen as a
        // DISCONNECTED broadcast.
        sharing.shutdown();
        service.onDestroy();
        PclServiceTest.await(() -> states.contains("DISCONNECTED"), "USB link down");
    }
}
