/*
 * Fills the rows of an alarm list. Each row is inflated once from a layout id given by the caller.
 * onBindViewHolder then casts the item at the requested position to AlarmMetaInfo and writes its
 * timestamp, temperature, humidity and shock values, up to three alarm icons and a download-state
 * icon. The items go to the base ListViewAdapter and are read back through getItems(), so every
 * entry must be an AlarmMetaInfo or binding throws ClassCastException. AlarmHolder caches the
 * child views so that recycled rows skip the lookups.
 */
package app.cytelin.com.bluedanble.views.viewAdapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.AlarmType;

import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class AlarmListAdapter extends ListViewAdapter {

    private final static String TAG = AlarmListAdapter.class.getSimpleName();
    /**
     * Layout inflated for every row. It must contain each id that AlarmHolder looks up, because a
     * missing id leaves that field null and the next bind throws.
     */
    private final int listItemLayoutResourceId;

    public AlarmListAdapter(List<?> items, int listItemLayoutResourceId) {
        super(items);
        this.listItemLayoutResourceId = listItemLayoutResourceId;
        // Resources come from the application context rather than from a view, so they exist
        // before any row is created. The three value templates are read from them again on every
        // bind.
        resources = AmlogApplication.getContext().getResources();
    }

    private Resources resources;

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because parent only supplies layout parameters here. The list
        // attaches the returned view itself.
        View view = inflater.inflate(listItemLayoutResourceId, parent, false);
        return new AlarmHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {

        AlarmHolder viewHolder = (AlarmHolder) holder;
        // The position indexes the list handed to the constructor, so the list and the displayed
        // rows must stay in step.
        AlarmMetaInfo alarmInfo = (AlarmMetaInfo)getItems().get(position);
        viewHolder.dateView.setText(TimeUtils.convertPresentationToAmlogFormat(alarmInfo.getTimeStampUTC()));
        // Each template is passed to String.format with a single argument, so it needs a specifier
        // compatible with the getter's type or formatting throws.
        viewHolder.tempView.setText(String.format(resources.getString(R.string.alarm_list_item_temperature_template), alarmInfo.getTemperature()));
        viewHolder.humidityView.setText(String.format(resources.getString(R.string.alarm_list_item_humidity_template), alarmInfo.getHumidity()));
        viewHolder.shockView.setText(String.format(resources.getString(R.string.alarm_list_item_shock_template), alarmInfo.getShock()));
        // Icons are placed in the order AlarmType.getTypes() returns, and current counts those
        // already placed. With active types A, C, D and E, slots 1 to 3 show A, C and D, and E is
        // skipped because current has reached 3.
        AlarmType[] alarmTypes = AlarmType.getTypes();
        int numberOfSlots = 3;
        int current = 0;
        // A row bound to an item without alarm shows no icon.
        viewHolder.alarmSlot1.setVisibility(View.GONE);
        viewHolder.alarmSlot2.setVisibility(View.GONE);
        viewHolder.alarmSlot3.setVisibility(View.GONE);

        for (AlarmType alarmType : alarmTypes)
        {
            if (alarmInfo.hasAlarm(alarmType) && current < numberOfSlots)
            {
                int drawableResourceId = alarmType.getDrawableResourceId();
                if (current == 0)
                {
                    viewHolder.alarmSlot1.setVisibility(View.VISIBLE);
                    viewHolder.alarmSlot1.setImageResource(drawableResourceId);
                    viewHolder.alarmSlot2.setVisibility(View.GONE);
                    viewHolder.alarmSlot3.setVisibility(View.GONE);
                }
                else if (current == 1)
                {
                    viewHolder.alarmSlot2.setVisibility(View.VISIBLE);
                    viewHolder.alarmSlot2.setImageResource(drawableResourceId);
                    viewHolder.alarmSlot3.setVisibility(View.GONE);
                }
                else if (current == 2)
                {
                    viewHolder.alarmSlot3.setVisibility(View.VISIBLE);
                    viewHolder.alarmSlot3.setImageResource(drawableResourceId);
                }
                current++;
            }
        }

        // Downloaded alarms get the show icon and all others the download icon. Both branches set
        // an image, so a recycled row never keeps the previous item's icon.
        if (alarmInfo.wasDownloaded())
        {
            viewHolder.downloadState.setImageResource(R.drawable.show_messung);
        }
        else
        {
            viewHolder.downloadState.setImageResource(R.drawable.download_icon);
        }
    }

    /**
     * Looks up the row's child views once, when the holder is created, so every bind reuses them.
     */
    private class AlarmHolder extends ListViewHolder
    {
        TextView dateView;
        TextView tempView;
        TextView humidityView;
        TextView shockView;
        ImageView alarmSlot1, alarmSlot2, alarmSlot3;
        ImageView downloadState;
        public AlarmHolder(View itemView) {
            super(itemView);
            dateView = (TextView)itemView.findViewById(R.id.alarm_list_item_date);
            tempView = (TextView)itemView.findViewById(R.id.alarm_list_item_temperature);
            humidityView = (TextView)itemView.findViewById(R.id.alarm_list_item_humidity);
            shockView = (TextView)itemView.findViewById(R.id.alarm_list_item_shock);
            alarmSlot1 = (ImageView) itemView.findViewById(R.id.alarm_list_item_image_slot1);
            alarmSlot2 = (ImageView) itemView.findViewById(R.id.alarm_list_item_image_slot2);
            alarmSlot3 = (ImageView) itemView.findViewById(R.id.alarm_list_item_image_slot3);
            downloadState = (ImageView) itemView.findViewById(R.id.alarm_list_item_downaload_state_image);
        }
    }
}
