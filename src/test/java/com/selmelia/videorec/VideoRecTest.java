/*
 * Robolectric tests that drive the app through its launcher activity. Before each test, setUp
 * installs a fresh media provider stub. A test writes seeded random files into a temporary folder
 * and registers each one with a DATE_ADDED, then launches the app and checks the list, the
 * carousel effect, Bluetooth sending and the Wi-Fi server. Bluetooth is checked with the
 * paired-phone stub or with canned OBEX replies, and the Wi-Fi server is fetched over real HTTP on
 * loopback. Toasts and dialogs are read from Robolectric shadows, and Bluetooth taps wait for
 * their worker threads through VideoRecStart.tapAndWait.
 */
package com.selmelia.videorec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selmelia.videorec.bluetooth.ObexSender;

import host.MediaProviderStub;
import host.PairedPhoneStub;
import host.VideoRecStart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoRecTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private MediaProviderStub media;

    @Before
    public void setUp() {
        // A new provider for each test means every launch starts from an empty video table unless
        // the test calls video().
        media = MediaProviderStub.install();
    }

    /**
     * Writes size random bytes, registers the file with its length at that moment as the stored
     * size, and returns the bytes so the test can compare them with what was received.
     */
    private byte[] video(String name, int size, long dateAdded) throws IOException {
        final File file = folder.newFile(name);
        final byte[] bytes = new byte[size];
        // Seeding with size makes the content repeatable: two files of the same size get the same
        // bytes.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        media.add(file, dateAdded);
        return bytes;
    }

    private static VideoListActivity launch() throws Exception {
        // The cast fails with ClassCastException if the manifest's launcher activity is not
        // VideoListActivity.
        return (VideoListActivity) VideoRecStart.launch();
    }

    private static View firstRow(int control) throws Exception {
        // Row 0 is the newest recording, because the list is sorted newest first.
        return VideoRecStart.row(launch(), 0).findViewById(control);
    }

    // App start

    @Test
    public void appStartsWhenTheHiddenApiExemptionFails() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VideoRecApplication);
        // The test expects the application to come up even though the hidden-API attempt fails
        // under Robolectric, and expects the failure to be the first log line under the
        // VideoRecApp tag.
        assertEquals("Failed to bypass hidden API", ShadowLog.getLogsForTag("VideoRecApp").get(0).msg);
    }

    // Recordings list

    @Test
    public void listsOnlyRecordingsNewestFirst() throws Exception {
        video("VideoRec_1.mp4", 10, 100);
        video("VideoRec_2.mp4", 10, 200);
        // other.mp4 has the newest date but must not be listed, which shows the filter is on the
        // file name and not on the ordering.
        video("other.mp4", 10, 300);
        final VideoListActivity activity = launch();
        assertEquals(List.of("VideoRec_2.mp4", "VideoRec_1.mp4"),
                activity.videoFiles.stream().map(file -> file.name).collect(Collectors.toList()));
        assertEquals("VideoRec_2.mp4", ((TextView) VideoRecStart.row(activity, 0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
    }

    @Test
    public void showsEmptyViewWithoutRecordings() throws Exception {
        final VideoListActivity activity = launch();
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void failedQueryToastsLoadError() throws Exception {
        // Closing the stub's database makes the activity's query throw, and the activity must turn
        // that into the load_error toast instead of crashing.
        media.db.close();
        final VideoListActivity activity = launch();
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carouselScalesAndFadesByDistanceFromCentre() throws Exception {
        video("VideoRec_1.mp4", 10, 100);
        final VideoListActivity activity = launch();
        // Laying out at 320 by 600 gives the list a vertical centre at y = 300.
        activity.recyclerView.layout(0, 0, 320, 600);
        final View child = activity.recyclerView.getChildAt(0);
        // The translation moves the child's centre to y = 150, which is 150 px from the list's
        // centre, half of the 300 px from the centre to the edge; 0.8 and 0.75 are the scale and
        // alpha that applyCarouselEffect is expected to give at that distance.
        child.setTranslationY(150 - child.getHeight() / 2f - child.getTop());
        activity.applyCarouselEffect();
        assertEquals(0.8f, child.getScaleX(), 0.001f);
        assertEquals(0.8f, child.getScaleY(), 0.001f);
        assertEquals(0.75f, child.getAlpha(), 0.001f);
    }

    // Bluetooth

    @Test
    public void bluetoothSendsTheRecordingToThePairedPhone() throws Exception {
        // 5000 bytes against a 1024-byte packet size forces the sender to split the file over
        // several PUTs.
        final byte[] bytes = video("VideoRec_1.mp4", 5000, 100);
        final PairedPhoneStub phone = new PairedPhoneStub(1024);
        phone.pair();
        VideoRecStart.tapAndWait(firstRow(R.id.bluetoothButton));
        assertEquals("VideoRec_1.mp4", phone.name);
        assertArrayEquals(bytes, phone.received.toByteArray());
        // The toast text is compared as a literal, so changing the string resource or running
        // under another locale breaks this check.
        assertEquals("Файл успешно отправлен по Bluetooth!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothSendsNothingForAnEmptyFile() throws Exception {
        video("VideoRec_1.mp4", 0, 100);
        final PairedPhoneStub phone = new PairedPhoneStub(1024);
        phone.pair();
        VideoRecStart.tapAndWait(firstRow(R.id.bluetoothButton));
        assertEquals("Файл пуст или еще сохраняется. Попробуйте позже.", ShadowToast.getTextOfLatestToast());
        // A null name means no PUT with a name header ever reached the phone.
        assertNull(phone.name);
    }

    @Test
    public void bluetoothErrorToastNamesTheCause() throws Exception {
        video("VideoRec_1.mp4", 10, 100);
        final View button = firstRow(R.id.bluetoothButton);
        // Robolectric's adapter starts disabled, so the first tap fails with the "Bluetooth is
        // off" error; enabling it with no bonded device gives the "no paired devices" error. The
        // same button is tapped again, which relies on the listeners staying set.
        VideoRecStart.tapAndWait(button);
        assertEquals("Ошибка отправки: Bluetooth выключен", ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        VideoRecStart.tapAndWait(button);
        assertEquals("Ошибка отправки: Нет спаренных устройств", ShadowToast.getTextOfLatestToast());
        // The file now holds fewer bytes than the media's stored size.
        Files.write(new File(folder.getRoot(), "VideoRec_1.mp4").toPath(), new byte[4]);
        new PairedPhoneStub(1024).pair();
        VideoRecStart.tapAndWait(button);
        // The stored size is still 10, so the sender must notice the stream ending at byte 4 and
        // report both numbers.
        assertEquals("Ошибка отправки: File ended at offset 4 of 10", ShadowToast.getTextOfLatestToast());
    }

    private static String sendAgainstReplies(byte[] replies) throws Exception {
        // The replies are written into the shared socket before sending and no thread answers, so
        // the sender reads exactly these bytes in order as the phone's responses.
        PairedPhoneStub.pairDevice().getInputStreamFeeder().write(replies);
        return assertThrows(IOException.class, () ->
                new ObexSender().sendFileToPairedPhone("a.mp4", new ByteArrayInputStream(new byte[400]), 400)).getMessage();
    }

    @Test
    public void obexFailsWhenConnectIsRefused() throws Exception {
        // The test expects the refused response code to appear in the message in lowercase hex.
        assertEquals("Connect failed: 0xc3", sendAgainstReplies(new byte[]{(byte) 0xC3, 0, 3}));
    }

    /**
     * Before the last packet the sender expects "continue" for every PUT, so an OK to the first
     * PUT is treated as a failure, and the message names the offset where that PUT began.
     */
    @Test
    public void obexFailsWhenAMiddlePutIsNotContinued() throws Exception {
        // CONNECT gets OK with a 256-byte packet, so 400 bytes take several PUTs; the first gets OK.
        assertEquals("PUT failed at offset 0. Got 0xa0",
                sendAgainstReplies(new byte[]{(byte) 0xA0, 0, 7, 0x10, 0, 1, 0, (byte) 0xA0, 0, 3}));
    }

    // Wi-Fi

    private static URL openWifi() throws Exception {
        // With the loopback address, the address shown in the dialog can be reached from this JVM.
        VideoRecStart.useLoopbackWifi();
        // A plain click is enough because the server is started and the dialog is shown within the
        // click itself.
        firstRow(R.id.wifiButton).performClick();
        final String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.endsWith("\nhttp://127.0.0.1:8080/"));
        // The URL is cut from the message starting at "http", which the line before has already
        // checked is its ending.
        return new URL(message.substring(message.indexOf("http")));
    }

    private static void closeWifi() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismiss listeners are posted to the main looper, so the looper is idled to make sure the
        // server has stopped before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiServesTheRecordingUntilTheDialogCloses() throws Exception {
        final byte[] bytes = video("VideoRec_1.mp4", 5000, 100);
        final URL url = openWifi();
        // Two downloads check that the server keeps serving after its first response instead of
        // shutting down.
        for (int i = 0; i < 2; i++) {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            assertEquals("attachment; filename=\"VideoRec_1.mp4\"", connection.getHeaderField("Content-Disposition"));
            try (InputStream in = connection.getInputStream()) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
        closeWifi();
        // Once the dialog is closed the port is no longer bound, so a new connection is refused.
        assertThrows(ConnectException.class, () -> url.openConnection().getInputStream());
    }

    @Test
    public void wifiAnswers404WhenTheFileCannotBeOpened() throws Exception {
        video("VideoRec_1.mp4", 10, 100);
        // The row is still listed with its stored size, but the provider can no longer open the
        // file, and the server must answer 404.
        new File(folder.getRoot(), "VideoRec_1.mp4").delete();
        final URL url = openWifi();
        assertEquals(404, ((HttpURLConnection) url.openConnection()).getResponseCode());
        closeWifi();
    }

    @Test
    public void wifiToastsAndShowsNoDialogWhenThePortIsTaken() throws Exception {
        video("VideoRec_1.mp4", 10, 100);
        // Holding port 8080 makes WifiServer.start throw; try-with-resources frees the port again
        // after the click.
        try (ServerSocket taken = new ServerSocket(8080)) {
            firstRow(R.id.wifiButton).performClick();
        }
        // This relies on Robolectric resetting its shadows between tests, so no dialog left over
        // from an earlier test is found.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only the prefix is checked because the toast also carries the exception's message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось запустить сервер"));
    }
}
