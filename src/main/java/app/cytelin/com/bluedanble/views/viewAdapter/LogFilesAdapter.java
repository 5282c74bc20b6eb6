/*
 * Fills the rows of the log file list. Each item is a LogFileMetaInfo backed either by
 * measurement-series metadata or by alarm metadata. onBindViewHolder chooses the name prefix, the
 * show-or-download icon, and either a from/to date pair or a single alarm date. It also places up
 * to three alarm icons when the row layout has slots for them. onBindSwipeContentHolder builds a
 * delete button in the swipe area that reports the row's position and item to the
 * LogFilesAdapterListener. The row layout id is passed in, so one adapter serves layouts with and
 * without alarm slots.
 */
package app.cytelin.com.bluedanble.views.viewAdapter;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.Utilities.ViewIDGenerator;
import app.cytelin.com.bluedanble.datatypes.AlarmType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class LogFilesAdapter extends ListViewAdapter {

    private final static String TAG = LogFilesAdapter.class.getSimpleName();
    private Resources resources = AmlogApplication.getContext().getResources();
    private LogFilesAdapterListener listener;
    /**
     * Both default prefixes are read once in the constructor. onBindViewHolder passes one of them
     * to getMessreihenNameForGUI.
     */
    private final String messreihenNameDefaultPrefix;
    private final String alarmNameDefaultPrefix;

    public LogFilesAdapter(List<?> items, LogFilesAdapterListener listener, int logFilesListItemRessourceId) {
        super(items);
        this.listener = listener;

        messreihenNameDefaultPrefix = resources.getString(R.string.default_messreihen_name_prefix);
        alarmNameDefaultPrefix = resources.getString(R.string.default_alarm_name_prefix);

        logFilesListItemResourceId = logFilesListItemRessourceId;
    }
    /**
     * Layout inflated for each holder. Its ids must match those LogFilesHolder looks up, and its
     * root must suit the casts in onBindSwipeContentHolder.
     */
    private final int logFilesListItemResourceId;

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(logFilesListItemResourceId, parent, false);
        return new LogFilesHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {

        LogFilesHolder viewHolder = (LogFilesHolder) holder;
        // Every entry in the items list must be a LogFileMetaInfo, or this cast throws
        // ClassCastException.
        LogFileMetaInfo logFileMetaInfo = (LogFileMetaInfo)getItems().get(position);
        viewHolder.deviceName.setText(logFileMetaInfo.getAliasName());

        // Measurement rows get the series prefix and alarm rows the alarm prefix. The name itself
        // is built by getMessreihenNameForGUI from the prefix chosen here.
        if (logFileMetaInfo.hasMeasurmentMetaInfo())
        {
            viewHolder.messreihenName.setText((logFileMetaInfo.getMessreihenNameForGUI(resources, messreihenNameDefaultPrefix)));
        }
        else
        {
            viewHolder.messreihenName.setText((logFileMetaInfo.getMessreihenNameForGUI(resources, alarmNameDefaultPrefix)));
        }

        // A completely downloaded file shows the show icon; anything partial or missing shows the
        // download icon.
        if (logFileMetaInfo.isCompletelyDownloaded())
        {
            viewHolder.showOrDownloadButton.setImageResource(R.drawable.show_messung);
        }
        else
        {
            viewHolder.showOrDownloadButton.setImageResource(R.drawable.download_icon);
        }

        if (logFileMetaInfo.hasMeasurmentMetaInfo())
        {
            MessreihenMetaInfo messreihenMetaInfo = logFileMetaInfo.getMessreihenMetaInfo();
            // The start date has three outcomes. Above 100000 it is formatted by
            // TimeUtils.convertToGermanFormat, from 1 to 100000 it shows the no-value string, and
            // at 0 or below it shows the unknown-date string. For example, 50000 shows no value.
            if (messreihenMetaInfo.getStartDateUTC() > 0)
            {
                if (messreihenMetaInfo.getStartDateUTC() > 100000)
                {
                    viewHolder.fromDate.setText(TimeUtils.convertToGermanFormat(messreihenMetaInfo.getStartDateUTC()));
                }
                else
                {
                    viewHolder.fromDate.setText(R.string.default_value_no_value);
                }
            }
            else
            {
                viewHolder.fromDate.setText(resources.getString(R.string.activity_log_files_unknown_date));
            }

            // The stop date uses the same three ranges as the start date, so each end of a series
            // can be known or unknown on its own.
            if (messreihenMetaInfo.getStopDateUTC() > 0)
            {
                if (messreihenMetaInfo.getStopDateUTC() > 100000)
                {
                    viewHolder.toDate.setText(TimeUtils.convertToGermanFormat(messreihenMetaInfo.getStopDateUTC()));
                }
                else
                {
                    viewHolder.toDate.setText(R.string.default_value_no_value);
                }
            }
            else
            {
                viewHolder.toDate.setText(resources.getString(R.string.activity_log_files_unknown_date));
            }
            // The separator between the from and to dates is visible only for measurement series.
            // Alarm rows show a single date, clear the to-date and set the separator to
            // INVISIBLE, so the layout keeps its space.
            viewHolder.punctuation.setVisibility(View.VISIBLE);
        }
        else
        {
            // Alarm rows have a single timestamp. A positive value is formatted, and 0 or below
            // shows the no-value string, with no 100000 cut-off here.
            if (logFileMetaInfo.getAlarmMetaInfo().getTimeStampUTC() > 0)
            {
                viewHolder.fromDate.setText(TimeUtils.convertToGermanFormat(logFileMetaInfo.getAlarmMetaInfo().getTimeStampUTC()));
            }
            else
            {
                viewHolder.fromDate.setText(R.string.default_value_no_value);
            }
            // Clearing the to-date matters because the holder may last have been bound to a
            // measurement row with an end date.
            viewHolder.toDate.setText("");
            viewHolder.punctuation.setVisibility(View.INVISIBLE);
        }

        // Only a layout containing the slot ids gets icons. With another layout, findViewById
        // returns null for them, and this check skips the block. Only the first slot is tested, so
        // a layout needs either all three slots or none.
        if (viewHolder.alarmSlot1 != null)
        {
            AlarmType[] alarmTypes = AlarmType.getTypes();
            int numberOfSlots = 3;
            int current = 0;

            // Icons follow the order of AlarmType.getTypes(), and at most three are placed. A
            // fourth active type gets no icon. Rows are recycled, so the slots are hidden first.
            viewHolder.alarmSlot1.setVisibility(View.GONE);
            viewHolder.alarmSlot2.setVisibility(View.GONE);
            viewHolder.alarmSlot3.setVisibility(View.GONE);
            for (AlarmType alarmType : alarmTypes)
            {
                if (logFileMetaInfo.hasAlarm(alarmType) && current < numberOfSlots)
                {
                    int drawableResourceId = alarmType.getDrawableResourceId();
                    if (current == 0)
                    {
                        viewHolder.alarmSlot1.setVisibility(View.VISIBLE);
                        viewHolder.alarmSlot1.setImageResource(drawableResourceId);
                    }
                    else if (current == 1)
                    {
                        viewHolder.alarmSlot2.setVisibility(View.VISIBLE);
                        viewHolder.alarmSlot2.setImageResource(drawableResourceId);
                    }
                    else if (current == 2)
                    {
                        viewHolder.alarmSlot3.setVisibility(View.VISIBLE);
                        viewHolder.alarmSlot3.setImageResource(drawableResourceId);
                    }
                    current++;
                }
            }
        }
    }

    /**
     * Binds the swipe area of a row. The row root must be a RelativeLayout whose second child is a
     * LinearLayout, or the casts throw.
     */
    @Override
    public void onBindSwipeContentHolder(ListViewHolder holder, final int position) {
        final RelativeLayout mainLayout = (RelativeLayout)holder.itemView;
        LinearLayout rightLayout = (LinearLayout)mainLayout.getChildAt(1);
        rightLayout.setGravity(Gravity.CENTER);
        // A new button with a freshly generated view id is created on every bind of the swipe
        // content.
        Button rightButton = new Button(mainLayout.getContext());
        rightButton.setText(R.string.log_files_list_item_delete_button);
        rightButton.setAllCaps(true);
        rightButton.setPadding(5,5,5,5);
        rightButton.setId(ViewIDGenerator.generateViewId());
        // The position is captured when the row is bound. A click reports that index with the item
        // getItem returns for it. Nothing is sent when the adapter was built without a listener.
        final int deletePosition = position;
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDeleteItemPressed(deletePosition, (LogFileMetaInfo)getItem(deletePosition));
            }
        });
        // Old children are removed first, so repeated binds of a recycled row leave exactly one
        // delete button instead of stacking them.
        rightLayout.removeAllViews();
        rightLayout.addView(rightButton);
    }

    /**
     * Caches the row's views. The alarm slot fields stay null with a layout that lacks their ids,
     * which onBindViewHolder checks before using them.
     */
    private class LogFilesHolder extends ListViewHolder
    {
        LinearLayout root;
        ImageView loggerTypeIcon;
        TextView deviceName;
        TextView messreihenName;
        TextView fromDate;
        TextView toDate;
        ImageView showOrDownloadButton;
        TextView punctuation;
        TextView duration;
        TextView serialNumber;
        TextView itemCount;
        ImageView alarmSlot1, alarmSlot2, alarmSlot3;

        public LogFilesHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.activity_log_files_list_item_layout);
            loggerTypeIcon = (ImageView)itemView.findViewById(R.id.activity_log_files_list_item_loggertype_icon);
            deviceName = (TextView)itemView.findViewById(R.id.activity_log_files_list_item_name);
            messreihenName = (TextView)itemView.findViewById(R.id.activity_log_files_list_messreihenname);
            fromDate = (TextView)itemView.findViewById(R.id.activity_log_files_list_from_date);
            toDate= (TextView)itemView.findViewById(R.id.activity_log_files_list_to_date);
            showOrDownloadButton = (ImageView)itemView.findViewById(R.id.activity_log_files_show_or_download);
            punctuation = (TextView)itemView.findViewById(R.id.activity_log_files_list_date_punctuation);

            alarmSlot1 = (ImageView) itemView.findViewById(R.id.activity_show_measurement_alarm_slot_1);
            alarmSlot2 = (ImageView) itemView.findViewById(R.id.activity_show_measurement_alarm_slot_2);
            alarmSlot3 = (ImageView) itemView.findViewById(R.id.activity_show_measurement_alarm_slot_3);
        }
    }

    /**
     * Receives delete requests from the swipe button with the position bound at that time and the
     * LogFileMetaInfo found there.
     */
    public interface LogFilesAdapterListener
    {
        public void onDeleteItemPressed(int position, LogFileMetaInfo logFileMetaInfo);
    }
}
