/*
 * Shows the details of one stored log file. After inflation it looks up the toolbar, three
 * buttons, nine text fields and three alarm icon slots, and updateViews fills them from a
 * LogFileMetaInfo. The settings menu item and the button clicks go to the ViewListener, which must
 * be set before the user interacts. A non-cancelable spinner and an alert dialog are held in
 * fields, so later calls can replace or close them.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.AlarmType;

public class LogFileManagementView extends RelativeLayout implements Toolbar.OnMenuItemClickListener,View.OnClickListener {

    private ViewListener viewListener;
    private AlertDialog alertDialog;
    private TextView dateView;
    private TextView durationView;
    private TextView deviceNameView;
    private TextView aliasNameView;
    private TextView messreihennameView;
    private TextView serialNumberView;
    private TextView numberOfValuesView;
    private TextView hardwareVersionView;
    private TextView firmwareVersionView;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private ImageView alarmSlot1;
    private ImageView alarmSlot2;
    private ImageView alarmSlot3;

    /**
     * Used by XML inflation; view lookups wait until onFinishInflate, when the children exist.
     */
    public LogFileManagementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.toolbar = (Toolbar) findViewById(R.id.logfile_management_activity_toolbar);
        this.toolbar.setTitle(R.string.logfile_management_activity_title);
        // Uses a menu resource of its own, and onMenuItemClick reacts only to its settings entry.
        this.toolbar.inflateMenu(R.menu.menu_without_files_button);
        this.toolbar.setOnMenuItemClickListener(this);

        // One local variable is reused for all three buttons; onClick tells them apart by view id,
        // so no reference needs to be kept.
        Button button = (Button) findViewById(R.id.logfile_management_button_show_graph);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.logfile_management_button_show_text);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.logfile_management_button_send_email);
        button.setOnClickListener(this);

        this.dateView = (TextView) findViewById(R.id.activity_log_files_list_from_date);
        this.durationView = (TextView) findViewById(R.id.activity_log_files_list_duration);
        this.deviceNameView = (TextView) findViewById(R.id.activity_log_files_list_item_name);
        this.aliasNameView = (TextView) findViewById(R.id.activity_log_files_list_item_alias);
        this.messreihennameView = (TextView) findViewById(R.id.activity_log_files_list_messreihenname);
        this.serialNumberView = (TextView) findViewById(R.id.activity_log_files_list_item_serialnumber);
        this.numberOfValuesView = (TextView) findViewById(R.id.activity_log_files_list_count_of_items);

        this.hardwareVersionView = (TextView) findViewById(R.id.activity_log_files_hardware_version);
        this.firmwareVersionView = (TextView) findViewById(R.id.activity_log_files_firmware_version);


        alarmSlot1 = (ImageView) findViewById(R.id.activity_log_files_list_alarm_icon_slot_1);
        alarmSlot2 = (ImageView) findViewById(R.id.activity_log_files_list_alarm_icon_slot_2);
        alarmSlot3 = (ImageView) findViewById(R.id.activity_log_files_list_alarm_icon_slot_3);

        bind();
    }


    private void bind() {
    }



    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Returns true only for settings; any other item is reported as unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                this.viewListener.onSettings();
                handled = true;
                break;


        }
        return handled;
    }

    /**
     * Each of the three button ids triggers one listener callback; other ids are ignored.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.logfile_management_button_send_email:
                this.viewListener.onSendEmail();
                break;
            case R.id.logfile_management_button_show_graph:
                this.viewListener.onShowGraphClicked();
                break;
            case R.id.logfile_management_button_show_text:
                this.viewListener.onShowTextClicked();
                break;
        }
    }

    /**
     * Not cancelable, so only a call to cancelProgressBar closes it. Any earlier progress dialog
     * is cancelled first.
     */
    public void showProgressBar(int titleTextResourceId, int textResourceId) {
        if(this.progressDialog!=null){
            this.cancelProgressBar();
        }
       this.progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(titleTextResourceId);
        progressDialog.setMessage(getResources().getString(textResourceId));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Keeps the reference after cancelling, so a later showProgressBar cancels it again before
     * creating a new one.
     */
    public void cancelProgressBar(){
        if(this.progressDialog!=null){
            this.progressDialog.cancel();
        }
    }

    /**
     * Closes any earlier alert first, so at most one alert is held in the field at a time. OK only
     * closes the dialog.
     */
    public void showAlertDialog(int titleResourceId, int messageResourceId) {
        this.cancelAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(getResources().getString(messageResourceId));
        builder.setTitle(titleResourceId);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        this.alertDialog = builder.create();
        this.alertDialog.show();

    }

    public void cancelAlertDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }

    /**
     * A null metaInfo leaves every view as it was. The toolbar title comes from metaInfo, which is
     * given the resources and the fixed "Measurement" prefix.
     */
    public void updateViews(LogFileMetaInfo metaInfo) {
        if( metaInfo!=null){
            String dateInfo=metaInfo.getDateInfo(this.getResources());
            this.dateView.setText(dateInfo);
            this.durationView.setText(metaInfo.getDurationAsString());
            this.deviceNameView.setText(metaInfo.getDeviceName());
            this.aliasNameView.setText(metaInfo.getAliasName());
            this.messreihennameView.setText(metaInfo.getMessreihenName());
            this.serialNumberView.setText(metaInfo.getSerialNumber());
            this.numberOfValuesView.setText(metaInfo.getValuesCountAsString());
            this.hardwareVersionView.setText(metaInfo.getHardwareVersion());
            this.firmwareVersionView.setText(metaInfo.getFirmwareVersion());
            String defaultMessreihenNamePrefix= "Measurement";
            this.toolbar.setTitle(metaInfo.getMessreihenNameForGUI(this.getResources(),defaultMessreihenNamePrefix));


            // show the icons of the first alarms found, at most one per slot
            AlarmType [] alarmTypes=AlarmType.getTypes();
            int maxNumberOfSlots = 3;
            int usedSlots = 0;
            // Here slots are only ever made visible, so their starting visibility comes from the
            // layout. For example, with alarms on the second and fourth types, slot 1 shows the
            // second type's icon and slot 2 the fourth's.
            for( AlarmType alarmType:alarmTypes) {
                if (metaInfo.hasAlarm(alarmType) && usedSlots < maxNumberOfSlots) {
                    int drawableResourceId= alarmType.getDrawableResourceId();
                    if (usedSlots == 0) {
                        this.alarmSlot1.setVisibility(VISIBLE);
                        this.alarmSlot1.setImageResource(drawableResourceId);
                    } else if (usedSlots == 1) {
                        this.alarmSlot2.setVisibility(VISIBLE);
                        this.alarmSlot2.setImageResource(drawableResourceId);
                    } else if (usedSlots == 2) {
                        this.alarmSlot3.setVisibility(VISIBLE);
                        this.alarmSlot3.setImageResource(drawableResourceId);
                    }
                    usedSlots += 1;
                }
            }

        }
    }


    //////////// view listener   //////////////////////////////////////////////////////////////////
    public interface ViewListener {
        /**
         * The owner implements these. Settings comes from the toolbar; the other three come from
         * the buttons.
         */
        void onSettings();

        void onSendEmail();

        void onShowGraphClicked();

        void onShowTextClicked();
    }
}
