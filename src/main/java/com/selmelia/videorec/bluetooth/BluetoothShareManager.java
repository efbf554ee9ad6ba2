/*
 * Sends a video to a paired Bluetooth device in the background and reports the outcome with
 * toasts. Callers use the single shared instance. shareVideo checks the size on the calling
 * thread, then a new thread opens the content stream and passes it to ObexSender. That thread
 * posts a success or error toast back through the activity.
 */
package com.selmelia.videorec.bluetooth;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;

public class BluetoothShareManager {

    private static final BluetoothShareManager INSTANCE = new BluetoothShareManager();

    private BluetoothShareManager() {}

    public static BluetoothShareManager getInstance() {
        return INSTANCE;
    }

    public void shareVideo(final Activity activity, Uri videoUri, String fileName, long fileSize) {
        // A size of zero or less stops here, before any thread starts or stream opens.
        if (fileSize <= 0) {
            Toast.makeText(activity, "Файл пуст или еще сохраняется. Попробуйте позже.", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(activity, "Поиск устройства и отправка...", Toast.LENGTH_SHORT).show();

        // The transfer blocks on socket I/O, so it runs on a plain background thread rather than
        // the caller's thread.
        new Thread(() -> {
            InputStream fileStream = null;
            try {
                fileStream = activity.getContentResolver().openInputStream(videoUri);
                if (fileStream == null) {
                    throw new Exception("Не удалось открыть файл");
                }

                ObexSender sender = new ObexSender();
                sender.sendFileToPairedPhone(fileName, fileStream, fileSize);

                // Toasts must be shown on the UI thread, so both outcomes are posted with
                // runOnUiThread. The error toast shows the exception's message.
                activity.runOnUiThread(() -> showSuccessToast(activity));

            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> showErrorToast(activity, e));
            } finally {
                // The stream is closed here whether the send succeeded or threw, and any close
                // error is ignored.
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    private static void showSuccessToast(Activity activity) {
        Toast.makeText(activity, "Файл успешно отправлен по Bluetooth!", Toast.LENGTH_LONG).show();
    }

    private static void showErrorToast(Activity activity, Exception e) {
        Toast.makeText(activity, "Ошибка отправки: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
}
