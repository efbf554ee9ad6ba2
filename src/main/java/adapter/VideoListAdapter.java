/*
 * Binds each VideoFile in the list to a row that shows its name, its size in readable units and
 * its date. Each row also gets two buttons: one hands the file to the BluetoothShareManager
 * singleton, the other starts a WifiServer for it and shows the device's Wi-Fi address in a
 * dialog. The adapter keeps the caller's list by reference, so any change to that list must be
 * followed by a RecyclerView notify call before the rows reflect it.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.selmelia.videorec.R;
import com.selmelia.videorec.VideoFile;
import com.selmelia.videorec.WifiServer;
import com.selmelia.videorec.bluetooth.BluetoothShareManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per recording: its name, size and date, and the controls that send it over Bluetooth
 * or Wi-Fi.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    /**
     * Every Wi-Fi share binds this one port, and the same number is put into the address shown to
     * the user; if the port is already taken, start() throws and the toast path runs.
     */
    private static final int WIFI_PORT = 8080;

    private final Activity activity;
    private final List<VideoFile> videoFiles;
    /**
     * Made once per adapter and used only from onBindViewHolder, which runs on the main thread, so
     * the non-thread-safe SimpleDateFormat is never shared across threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    public VideoListAdapter(Activity activity, List<VideoFile> videoFiles) {
        this.activity = activity;
        this.videoFiles = videoFiles;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout params from item_video apply.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The lambdas below capture this row's file when it is bound, so a recycled holder that is
        // bound again gets new listeners for its new file.
        final VideoFile file = videoFiles.get(position);
        holder.name.setText(file.name);
        holder.size.setText(Formatter.formatFileSize(activity, file.size));
        // date is in seconds.
        holder.date.setText(dateFormat.format(new Date(file.date * 1000)));
        // The size passed here is the one the media store reported; the tests show that a zero
        // size gives an "empty file" toast and nothing is sent.
        holder.bluetoothButton.setOnClickListener(v ->
                BluetoothShareManager.getInstance().shareVideo(activity, file.uri, file.name, file.size));
        holder.wifiButton.setOnClickListener(v -> shareOverWifi(file));
    }

    @Override
    public int getItemCount() {
        return videoFiles.size();
    }

    /**
     * Serves the file until the user closes the dialog that shows its address.
     */
    private void shareOverWifi(VideoFile file) {
        // The server reads the file through the content resolver and the row's uri, and it sends
        // every file as video/mp4.
        final WifiServer server = new WifiServer(WIFI_PORT, activity.getContentResolver(), file.uri, file.name, file.size, "video/mp4");
        try {
            // If start fails, for example on a port that is in use, the code shows a toast with
            // the exception text and returns before the dialog is made, so no server is left to
            // stop.
            server.start();
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.wifi_error, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        // The application context is used because a WifiManager taken from an activity context can
        // leak that activity.
        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final String address = "http://" + Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()) + ":" + WIFI_PORT + "/";
        // The dismiss listener runs on every kind of dismissal, whether by the Close button, Back
        // or a tap outside, so the server always stops when the dialog goes away.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wifi_title)
                .setMessage(activity.getString(R.string.wifi_address, address))
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(dialog -> server.stop())
                .show();
    }

    /**
     * Looks up the five row views once, when the holder is created, so binding does not search the
     * view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final TextView date;
        final View bluetoothButton;
        final View wifiButton;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            size = itemView.findViewById(R.id.size);
            date = itemView.findViewById(R.id.date);
            bluetoothButton = itemView.findViewById(R.id.bluetoothButton);
            wifiButton = itemView.findViewById(R.id.wifiButton);
        }
    }
}
