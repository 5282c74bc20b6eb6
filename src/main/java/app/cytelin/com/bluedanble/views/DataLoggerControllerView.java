/*
 * Drives the data-logger screen: once the layout is inflated, it wires the toolbar menu, three
 * buttons and an alarm list to a ViewListener, and fills summary fields from a
 * DataLoggerControllerModel. bind() pulls the series meta infos and the alarm list from the model.
 * It runs on inflation, in setModel and in updateAllStatusInfos, and the Otto bus handlers repeat
 * its two halves once registerBusEvents has been called. Clicks, menu choices and the action
 * buttons of several dialogs are handed to the listener, so setViewListener must run before the
 * user can interact. Progress and alert dialogs are kept in fields, so a later call can replace or
 * dismiss the one that is showing.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.AlarmType;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.events.EventModelReceivedAlarmList;
import app.cytelin.com.bluedanble.events.GUIEventChangedMessreihenMetaInfos;
import app.cytelin.com.bluedanble.events.WorkingDeviceChangedEvent;
import app.cytelin.com.bluedanble.models.DataLoggerControllerModel;
import app.cytelin.com.bluedanble.views.viewAdapter.AlarmListAdapter;

import com.squareup.otto.Subscribe;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.RadListView;

/**
 * Acts as its own toolbar, button and progress-dialog cancel listener, so the routing of every
 * user action lives in the switch statements and handlers below.
 */
public class DataLoggerControllerView extends RelativeLayout implements Toolbar.OnMenuItemClickListener,View.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = DataLoggerControllerView.class.getSimpleName();
    /**
     * Stays null until setModel; while it is null, bind leaves every view untouched.
     */
    private DataLoggerControllerModel model;

    /**
     * Called directly by every click and dialog handler, so it has to be set before any of them
     * can fire.
     */
    private ViewListener viewListener;


    private Button auslesenButton;
    private Button gotoMessreihenListeButton;


    private Button readMessreihenListeButton;
    private AlertDialog alertDialog;
    private TextView maxAxelView;
    private TextView maxTempView;

    private TextView minTempView;
    private TextView maxFeuchteView;
    private TextView minFeuchteView;
    private TextView startAndStopTimeView;
    private TextView messreihenNameView;
    private ImageView alarmSlot1;
    private ImageView alarmSlot2;
    private ImageView alarmSlot3;
    private ProgressDialog progressDialog;
    private TextView alarmRetrievalStateView;
    private RadListView alarmListView;
    /**
     * Replaced by a fresh AlarmListAdapter each time the alarm list is rebound, either by bind or
     * by the alarm-list bus event.
     */
    private ListViewAdapter listViewAdapter;
    /**
     * Only read by dismissProgressDialogs, which dismisses it together with progressDialog.
     */
    private ProgressDialog infiniteProgrssDialog;

    /**
     * Returns true only for the settings and show-logfiles items; for any other id it returns
     * false, which tells the toolbar the item was not handled here.
     */
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                this.viewListener.onSettings();
                handled = true;
                break;
            case R.id.action_show_logfiles:
                handled=true;
                this.viewListener.onShowLoggings();
                break;



        }
        return handled;
    }

    private Toolbar toolbar;


    /**
     * The two-argument constructor is the one used for inflation from XML; child views do not
     * exist yet, so all lookups wait for onFinishInflate.
     */
    public DataLoggerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are only findable from here on, which is why every field lookup happens in this
        // method.
        this.toolbar = (Toolbar) findViewById(R.id.data_logger_controller_toolbar);
        toolbar.setTitle(R.string.data_logger_controller_title);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);


        auslesenButton = (Button) findViewById(R.id.data_logger_controller_button_read_logger);
        auslesenButton.setOnClickListener(this);
        readMessreihenListeButton = (Button) findViewById(R.id.data_logger_controller_button_read_messreihenliste);
        readMessreihenListeButton.setOnClickListener(this);
        gotoMessreihenListeButton = (Button) findViewById(R.id.data_logger_controller_button_show_complete_messreihenliste);
        gotoMessreihenListeButton.setOnClickListener(this);


        messreihenNameView = (TextView) findViewById(R.id.data_logger_controller_deviceName);
        startAndStopTimeView = (TextView) findViewById(R.id.data_logger_controller_start_and_stop_time);
        minFeuchteView = (TextView) findViewById(R.id.data_logger_controller_minfeuchte);
        maxFeuchteView = (TextView) findViewById(R.id.data_logger_controller_maxfeuchte);

        minTempView = (TextView) findViewById(R.id.data_logger_controller_mintemp);
        maxTempView = (TextView) findViewById(R.id.data_logger_controller_maxtemp);
        maxAxelView = (TextView) findViewById(R.id.data_logger_controller_maxaxl);
        alarmSlot1 = (ImageView) findViewById(R.id.data_logger_controller_alarm_icon_slot_1);
        alarmSlot2 = (ImageView) findViewById(R.id.data_logger_controller_alarm_icon_slot_2);
        alarmSlot3 = (ImageView) findViewById(R.id.data_logger_controller_alarm_icon_slot_3);
        alarmRetrievalStateView = (TextView) findViewById(R.id.data_logger_controller_alarm_retrieval_state);

        this.alarmListView = (RadListView) findViewById(R.id.data_logger_controller_alarm_list_view);
        // Passes the tapped row position to the listener; long clicks are received but do nothing.
        this.alarmListView.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int position, MotionEvent motionEvent) {
                DataLoggerControllerView.this.viewListener.onAlarmClickedEvent(position);
            }

            @Override
            public void onItemLongClick(int position, MotionEvent motionEvent) {

            }
        });
        // Fills the views if a model is already present; with a null model this call does nothing.
        bind();
    }

    /**
     * Rebinds at once, so the views must already be inflated when a model is handed over.
     */
    public void setModel(DataLoggerControllerModel model){
        this.model=model;
        bind();
    }

    /**
     * Lets callers refresh all fields after the model changed outside the bus events, by rerunning
     * the same bind path.
     */
    public void updateAllStatusInfos(){
        bind();
    }

    /**
     * Each part is skipped when its model value is null, so whatever was shown before stays on
     * screen. The alarm list gets a new adapter on every bind rather than an update of the old
     * one.
     */
    private void bind() {
        if(this.model!=null) {

            if (this.model.getMessreihenInfos() != null) {
                this.updateMessreihenMetaInfos(this.model.getMessreihenInfos());
            }
            if (this.model.getAlarmList() != null) {
                if (this.model.getAlarmList() != null) {
                    listViewAdapter = new AlarmListAdapter(model.getAlarmList(), R.layout.alarm_list_item_1);
                    this.alarmListView.setAdapter(listViewAdapter);
                }
                // Asks the newly set adapter to redraw, so the list reflects the model's current
                // alarm entries.
                if(this.listViewAdapter!=null){
                  this.listViewAdapter.notifyDataSetChanged();
                }
            }
        }


    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Maps each of the three button ids to its listener callback; any other view id falls through
     * and is ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.data_logger_controller_button_read_logger:
                this.viewListener.onLoggerAuslesen();
                break;
            case R.id.data_logger_controller_button_read_messreihenliste:
                this.viewListener.onMessreihenListeAuslesen();
                break;
            case R.id.data_logger_controller_button_show_complete_messreihenliste:
                this.viewListener.onGotoShowAllMeasurements();
                break;


        }
    }


    /**
     * Yields NaN whenever parsing fails, so callers can test with Double.isNaN instead of
     * catching. For example "12.5" gives 12.5 and "abc" gives NaN.
     */
    private double getDouble(String valueAsString) {
        double value = Double.NaN;
        try {
            value = Double.parseDouble(valueAsString);
        } catch (NumberFormatException ex) {
            // do nothing ...
        }
        return value;
    }

    /**
     * Uses the same parse as getDouble, but only reports whether it succeeded. For example "1e3"
     * and " 2 " are valid because parseDouble trims whitespace, "NaN" is valid too, and "" is not.
     */
    private boolean isValidDouble(String value) {
        boolean isValid = true;
        try {
            Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Closes any earlier progress dialogs first, then shows a horizontal bar running from 0 to
     * maxSteps.
     */
    public void showProgressDialog(int titleTextResourceId, int textResourceId, int maxSteps, boolean cancelable) {
        if (this.progressDialog != null) {
            this.dismissProgressDialogs();
        }
        this.progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(titleTextResourceId);
        progressDialog.setMessage(getResources().getString(textResourceId));
        progressDialog.setMax(maxSteps);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        // The cancel listener is read at cancel time, so attaching it after show still routes a
        // back-key or outside-touch cancel to onCancel and then to the listener.
        progressDialog.setOnCancelListener(this);
        TextView mesageView = (TextView) progressDialog.findViewById(android.R.id.message);
    }

    /**
     * Dismisses but keeps both references, so later updateProgressDialog calls rely on isShowing
     * to turn into no-ops.
     */
    public void dismissProgressDialogs() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.infiniteProgrssDialog != null) {
            this.infiniteProgrssDialog.dismiss();
        }
    }

    /**
     * Only acts while the dialog is visible. A value above the current maximum raises the maximum,
     * so the bar shows full rather than clipping: with max 100 and value 130, max becomes 130. A
     * null text keeps the old message.
     */
    public void updateProgressDialog(int value, String newText) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            if (value > this.progressDialog.getMax()) {
                this.progressDialog.setMax(value);
            }
            this.progressDialog.setProgress(value);
            if (newText != null) {
                this.progressDialog.setMessage(newText);
            }
        }
    }

    /**
     * The OK button only closes the dialog. Showing goes through createAndShowDialog, so
     * cancelAlertDialog can close it later.
     */
    public void showDefaultAlertDialog(int titleResourceId, int messageResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(getResources().getString(messageResourceId));
        builder.setTitle(titleResourceId);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //User clicked OK button
            }
        });
        createAndShowDialog(builder);
        // Runs after show because the dialog's message view and buttons are only created once it
        // is shown; before that the lookups would find nothing to resize.
        this.applyTextSizes(this.alertDialog);

    }


    /**
     * Spinner variant without a step count. It is stored in the same progressDialog field, so
     * dismissProgressDialogs and the cancel routing apply to it as well; updateProgressDialog can
     * also still change its message.
     */
    public void showInfiniteProgressDialog(int titleTextResourceId, String infoString, boolean cancelable) {
        if (this.progressDialog != null) {
            this.dismissProgressDialogs();
        }
        this.progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(titleTextResourceId);
        progressDialog.setMessage(infoString);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        progressDialog.setOnCancelListener(this);
    }


    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    public void cancelAlertDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
    }





    @Subscribe
    public void answerWorkingDeviceChangedEvent(WorkingDeviceChangedEvent workingDeviceChangedEvent) {
    }
    ////////// bus event section /////////////////////////////
    public void registerBusEvents() {
        // Otto scans this object for @Subscribe methods and calls them for matching posts from now
        // on; pair it with unRegisterFromBusEvents.
        AmlogApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        AmlogApplication.getBus().unregister(this);
    }
    ////// eof Bus users  ///////////////////////////////////////////////////////
    /////////////////////////////// disconnect messages  ////////////////////////////////////////
    public void showReconnectMessageBox(int tryCount, int maxTryCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.choose_work_screen_activity_title_reconnect_count_messagebox);
        builder.setMessage(String.format(this.getResources().getString(R.string.reconnect_try_count_message), tryCount, maxTryCount));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_cancel_reconnect_progress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataLoggerControllerView.this.viewListener.onUserCancelsReconnectTries();
            }
        });
        this.createAndShowDialog(builder);
        this.applyTextSizes(this.alertDialog);
    }

    /**
     * Keeps the built dialog in alertDialog, so applyTextSizes and cancelAlertDialog act on the
     * one just shown.
     */
    private void createAndShowDialog(AlertDialog.Builder builder) {
        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

    /**
     * getDimension returns pixels, and dividing by density turns them back into dp;
     * setTextSize(float) reads that number as sp. For example, an 18dp dimension at density 2.0
     * gives 36 px, which becomes 18 and is applied as 18sp. Buttons the dialog lacks come back
     * null and are skipped.
     */
    public void applyTextSizes(AlertDialog alertDialog) {
        TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(this.getResources().getDimension(R.dimen.global_text_size_medium) / (this.getResources().getDisplayMetrics().density));
        }
        Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setTextSize(this.getResources().getDimension(R.dimen.global_text_size_medium) / (this.getResources().getDisplayMetrics().density));
        }
        btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setTextSize(this.getResources().getDimension(R.dimen.global_text_size_medium) / (this.getResources().getDisplayMetrics().density));
        }
        btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setTextSize(this.getResources().getDimension(R.dimen.global_text_size_medium) / (this.getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Built and shown directly, without text-size adjustment. Only OK notifies the listener;
     * closing the dialog with the back key produces no callback, since no cancel listener is
     * attached.
     */
    public void showDisconnectedMessageBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(getResources().getString(R.string.dialog_confirm_disconnect_request_to_user_message));
        builder.setTitle(R.string.dialog_confirm_disconnect_request_to_user_title);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //User clicked OK button
                DataLoggerControllerView.this.viewListener.onUserConfirmedDisconnect();
            }
        });
        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

    /**
     * Does nothing when the alias is null, leaving the previous name in place.
     */
    public void updateWorkingDeviceInfos(GUIBLEDevice workingDevice) {
        if (this.messreihenNameView!=null &&
                workingDevice!=null && workingDevice.getAliasName()!=null) {
            this.messreihenNameView.setText(workingDevice.getAliasName());
        }
    }

    @Subscribe
    public void  answerGUIEventChangedMessreihenMetaInfos(GUIEventChangedMessreihenMetaInfos changedMetaInfosEvent){
        MessreihenMetaInfo infos=changedMetaInfosEvent.getMessreihenInfos();
        updateMessreihenMetaInfos(infos);

    }

    /**
     * A null info leaves every field as it was. Each value is shown as its number directly
     * followed by the unit string resource, and the time range is the two converted timestamps
     * joined with " - ".
     */
    private void updateMessreihenMetaInfos(MessreihenMetaInfo infos) {
        if(infos!=null){
            String startAndStopTime=TimeUtils.convertUTCToGermanFormatForGUI(infos.getStartDateUTC());
            startAndStopTime=startAndStopTime+" - "+TimeUtils.convertUTCToGermanFormatForGUI(infos.getStopDateUTC());
            this.startAndStopTimeView.setText(startAndStopTime);
            this.minFeuchteView.setText(infos.getMinFeuchte()+this.getContext().getString(R.string.unit_humidity));
            this.maxFeuchteView.setText(infos.getMaxFeuchte()+this.getContext().getString(R.string.unit_humidity));

            this.minTempView.setText(infos.getMinTemp()+this.getContext().getString(R.string.unit_temperature));
            this.maxTempView.setText(infos.getMaxTemp()+this.getContext().getString(R.string.unit_temperature));
            this.maxAxelView.setText(infos.getMaxAxel()+this.getContext().getString(R.string.unit_acceleration));
            this.updateMessreihenName(infos);
            updateAuslesenButton(infos);
            // show the icons of the first alarms found, at most one per slot; slots of an
            // earlier update are hidden first
            this.alarmSlot1.setVisibility(GONE);
            this.alarmSlot2.setVisibility(GONE);
            this.alarmSlot3.setVisibility(GONE);
            // Slots fill in AlarmType.getTypes order. For example, if the first, third, fourth and
            // fifth types have alarms, those three earliest matches take slots 1 to 3 and the
            // fifth is not shown.
            int maxNumberOfSlots = 3;
            int usedSlots = 0;
            AlarmType [] alarmTypes=AlarmType.getTypes();
            for( AlarmType alarmType:alarmTypes) {
                if (infos.hasAlarm(alarmType) && usedSlots < maxNumberOfSlots) {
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


    /**
     * Shows the "show last measurement" label only for a completely downloaded series; a null info
     * or an incomplete download gets the "read" label.
     */
    public void updateAuslesenButton(MessreihenMetaInfo infos){
        if( infos!=null && this.auslesenButton!=null && infos.isCompletelyDownloaded()){
            this.auslesenButton.setText(this.getResources().getString(R.string.data_logger_controller_show_last_measurment));
        }else{
            this.auslesenButton.setText(this.getResources().getString(R.string.data_logger_controller_read_messung));
        }
    }

    /**
     * The name must be non-null. A name that equals the series number as a decimal string (name
     * "7", number 7) gets the default title format; any other name gets the "last one" postfix
     * appended.
     */
    private void updateMessreihenName(MessreihenMetaInfo infos) {
        String messreihenName = infos.getMessreihenName();
        if (messreihenName.equals(""+infos.getMessreihenNummer())) {
            this.toolbar.setTitle(String.format(this.getResources().getString(R.string.measurment_default_title), infos.getMessreihenName()));
        } else {
            this.toolbar.setTitle(messreihenName + this.getResources().getString(R.string.measurement_post_fix_last_one));
        }
    }

    /**
     * Only OK sends the stop command to the listener; closing the dialog any other way leaves the
     * retrieval running.
     */
    public void showReallyStopActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(getResources().getString(R.string.data_logger_activity_stop_retrieval_process));
        builder.setTitle(R.string.data_logger_activity_stop_retrieval_process_title);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //User clicked OK button
                DataLoggerControllerView.this.viewListener.onStopCurrentRetrievalCommand();
            }
        });
        this.createAndShowDialog(builder);
        this.applyTextSizes(this.alertDialog);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.viewListener.onCancelProgressDialogbyUser();
    }





    /**
     * Takes a string resource id, not literal text.
     */
    public void updateAlarmRetrievalState(int textResourceId) {
        this.alarmRetrievalStateView.setText(textResourceId);
    }

    @Subscribe
    public void answerEventModelReceivedAlarmList(EventModelReceivedAlarmList eventModelReceivedAlarmList){
        if( this.model.getAlarmList()!=null){
            listViewAdapter= new AlarmListAdapter(this.model.getAlarmList(), R.layout.alarm_list_item_1);
            alarmListView.setAdapter(listViewAdapter);
        }
        if(this.listViewAdapter!=null){
            this.listViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the owner of this view; every method is a user intent coming from a button, a
     * menu item, a list row or a dialog.
     */
    public interface ViewListener {
        void onSettings();

        void onMessreihenListeAuslesen();

        void onGotoShowAllMeasurements();

        void onStopCurrentRetrievalCommand();

        void onCancelProgressDialogbyUser();

        void onUserCancelsReconnectTries();

        void onLoggerAuslesen();

        void onUserConfirmedDisconnect();

        void onAlarmClickedEvent(int position);

        void onShowLoggings();
    }
}
