/*
 * Fills the rows of the Bluetooth device list from GUIBLEDevice items, inflating one fixed row
 * layout. Each bind writes the name, serial number and logger icon and turns the RSSI into the
 * fill and colour of a progress bar. It also picks a background from the signal and the connection
 * state. The background is decided in order. A non-negative RSSI gives grey, any other gives white
 * with a coloured bar, and a connection-related state then replaces either with the blueish
 * border.
 */
package app.cytelin.com.bluedanble.views.viewAdapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class BLEDeviceInfoAdapter extends ListViewAdapter {

    private final static String TAG = BLEDeviceInfoAdapter.class.getSimpleName();
    /**
     * Initialized when the adapter is constructed, from the application context. All drawables for
     * backgrounds and bar colours are fetched through it.
     */
    private Resources resources = AmlogApplication.getContext().getResources();
    private BLEDeviceInfoAdapterListener listener;

    public BLEDeviceInfoAdapter(List<?> items, BLEDeviceInfoAdapterListener listener) {
        super(items);
        this.listener = listener;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.activity_ble_device_list_item, parent, false);
        return new BLEDeviceInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {

        BLEDeviceInfoViewHolder viewHolder = (BLEDeviceInfoViewHolder) holder;
        // Every item in the list must be a GUIBLEDevice, or this cast throws ClassCastException.
        GUIBLEDevice deviceInfo = (GUIBLEDevice)getItems().get(position);
        viewHolder.deviceName.setText(deviceInfo.getName());

        // The fill is (100 - |RSSI|) * 2 against a max of 100. For example, -70 gives 60, -50
        // gives 100 and -100 gives 0. RSSI above -50 yields more than 100 and below -100 yields a
        // negative value, and ProgressBar clamps both into its range.
        viewHolder.rssiValue.setMax(100);
        viewHolder.rssiValue.setProgress((100 - Math.abs(deviceInfo.getRSSI()))*2);
        // The numeric RSSI label is hidden on every bind. Only the bar shows signal strength.
        viewHolder.rssiTextValue.setVisibility(View.INVISIBLE);

        viewHolder.serialNumber.setText(deviceInfo.getSerialNumber());
        viewHolder.loggerTypeIcon.setImageResource(deviceInfo.getIconResource());
        viewHolder.root.setBackground(resources.getDrawable(R.drawable.list_item_selector));
        // Connect text and countdown are hidden on each bind, so a recycled row never carries them
        // over from another device.
        viewHolder.connectText.setVisibility(View.GONE);
        viewHolder.connectCountdown.setVisibility(View.GONE);

        // A non-negative RSSI takes its own path: a grey background, and the bar's max and
        // progress are both set to 0, so it draws empty.
        if (deviceInfo.getRSSI() >= 0)
        {
            viewHolder.root.setBackground(resources.getDrawable(R.drawable.no_corners_no_border_grey));
            viewHolder.rssiValue.setMax(0);
            viewHolder.rssiValue.setProgress(0);
        }
        else
        {
            viewHolder.root.setBackground(resources.getDrawable(R.drawable.no_corners_border_white));

            // The bar colour depends on the RSSI. At or below -90 it is red, above -90 and below
            // -66 it is yellow, and from -66 up to 0 it is green. For example, -75 gives yellow
            // and -66 gives green.
            if (deviceInfo.getRSSI() <= -90)
            {
                viewHolder.rssiValue.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_rssi_red));
            }
            else if(deviceInfo.getRSSI() < -66)
            {
                viewHolder.rssiValue.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_rssi_yellow));
            }
            else
            {
                viewHolder.rssiValue.setProgressDrawable(resources.getDrawable(R.drawable.progress_bar_rssi_green));
            }
        }
        // Checked after the RSSI branches, so the connection highlight overrides whichever
        // background they chose.
        if (deviceInfo.isInConnectionRelatedState())
        {
            viewHolder.root.setBackground(resources.getDrawable(R.drawable.no_corners_border_blueish));
        }

        deviceInfo.getLastUpdateTime();
        deviceInfo.isConnecting();
    }

    /**
     * Holds the row's views, found once at creation and reused by every bind.
     */
    private class BLEDeviceInfoViewHolder extends ListViewHolder
    {
        LinearLayout root;
        LinearLayout textPartLayout;
        ImageView loggerTypeIcon;
        TextView deviceName;
        TextView serialNumber;
        ProgressBar rssiValue;
        TextView rssiTextValue;
        TextView connectText;
        ProgressBar connectCountdown;

        public BLEDeviceInfoViewHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.activity_ble_device_list_item_layout);
            textPartLayout = (LinearLayout) itemView.findViewById(R.id.activity_ble_device_list_item_layout_text_part);
            loggerTypeIcon = (ImageView)itemView.findViewById(R.id.activity_ble_device_list_item_loggertype_icon);
            deviceName = (TextView)itemView.findViewById(R.id.activity_ble_device_list_item_name);
            serialNumber = (TextView)itemView.findViewById(R.id.activity_ble_device_list_item_serialnumber);
            rssiValue = (ProgressBar)itemView.findViewById(R.id.activity_ble_device_list_item_rssi);
            rssiTextValue = (TextView)itemView.findViewById(R.id.activity_ble_device_list_item_rssi_value);
            connectText = (TextView) itemView.findViewById(R.id.activity_ble_device_list_item_connect_countdown);
            connectCountdown = (ProgressBar)itemView.findViewById(R.id.activity_ble_device_list_item_connectbar);
        }
    }

    /**
     * Callback for a request to change a device's alias name. It receives the row position and the
     * device's BLEDeviceInfoHolder.
     */
    public interface BLEDeviceInfoAdapterListener
    {
        public void onChangeAliasNamePressed(int position, BLEDeviceInfoHolder deviceInfoHolder);
    }
}
