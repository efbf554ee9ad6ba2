package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmelia.videorec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The host's part of a start, with Robolectric as the phone: fills the media stand-in from the
 * folder -Dvideos, pairs the phone stand-in, launches the manifest's launcher activity and prints
 * what it shows. -Dtap=bluetooth or -Dtap=wifi, with -Drow=N (0 first), taps that row's control;
 * Wi-Fi serves for -Dserve seconds before the dialog is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecStart {
    private static int toastsSeen;

    @Test
    public void start() throws Exception {
        final File folder = new File(System.getProperty("videos", "."));
        final MediaProviderStub media = MediaProviderStub.install();
        for (File file : folder.listFiles(File::isFile)) {
            // DATE_ADDED is taken from the file's modification time here, where the real media
            // store records when it indexed the file.
            media.add(file, file.lastModified() / 1000);
        }
        final PairedPhoneStub phone = new PairedPhoneStub(0xFFFE);
        phone.pair();
        useLoopbackWifi();

        final Activity activity = launch();
        printNewToast();
        final TextView emptyView = activity.findViewById(R.id.emptyView);
        if (emptyView.getVisibility() == View.VISIBLE) {
            System.out.println("Empty: " + emptyView.getText());
        }
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ":" + texts(list.getChildAt(i)));
        }

        final String tap = System.getProperty("tap", "");
        final View item = tap.isEmpty() ? null : row(activity, Integer.getInteger("row", 0));
        if (tap.equals("bluetooth")) {
            tapAndWait(item.findViewById(R.id.bluetoothButton));
            System.out.println(phone.name == null ? "Phone got nothing" : "Phone got " + phone.name + ", "
                    + phone.received.size() + " bytes, the same as the file's: "
                    + Arrays.equals(phone.received.toByteArray(), Files.readAllBytes(new File(folder, phone.name).toPath())));
        } else if (tap.equals("wifi")) {
            item.findViewById(R.id.wifiButton).performClick();
            printNewToast();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
                Thread.sleep(Long.getLong("serve", 30) * 1000);
                dialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Dialog closed");
            }
        }
    }

    /** Gives the phone's Wi-Fi the loopback address, so that the address shown works here. */
    public static void useLoopbackWifi() {
        final Context context = RuntimeEnvironment.getApplication();
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Starts the activity that the manifest names as the launcher, as the phone's home screen would. */
    public static Activity launch() throws ClassNotFoundException {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume in one go, and the idle()
        // call below runs its queued main-thread work, where a real launch happens asynchronously
        // on the device.
        final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        toastsSeen = 0;
        return activity;
    }

    /** The view of the list's row at position, scrolled into sight. */
    public static View row(Activity activity, int position) {
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks control, waits for the threads that the click starts, and prints new toasts. */
    public static void tapAndWait(View control) throws InterruptedException {
        final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        control.performClick();
        printNewToast();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(60000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        printNewToast();
    }

    private static void printNewToast() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        final StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
