/*
 * Shows the log files of a LogFilesListModel in a RadListView and passes item taps, delete
 * buttons, toolbar menu choices, dialog answers and progress cancellation on to a ViewListener.
 * bind rebuilds the adapter and does work only once onFinishInflate has found the views and
 * setModel has supplied a model, in either order; later bus events and layout changes rebind
 * again. Bus events arrive only between registerBusEvents and unRegisterFromBusEvents. At most one
 * alert dialog and one progress dialog are kept, and each new one replaces the one before it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.events.EventOnlineLogFileRemoved;
import app.cytelin.com.bluedanble.events.EventOnlineLogFilesListReceived;
import app.cytelin.com.bluedanble.models.LogFilesListModel;
import app.cytelin.com.bluedanble.views.viewAdapter.LogFilesAdapter;

import com.squareup.otto.Subscribe;
import com.telerik.widget.list.RadListView;

/**
 * Liste der Log-Files des Models. Ein Tipp auf einen Eintrag meldet ihn dem ViewListener, der
 * Löschen-Button eines Eintrags fragt nach dem Löschen. Der Hilfetext
 * wird nur gezeigt, solange die Liste leer ist.
 */
public class LogFilesListView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, DialogInterface.OnCancelListener {

    /**
     * Must be set before any tap, menu choice or dialog answer, since every callback calls it
     * without a null check.
     */
    private ViewListener viewListener;
    /**
     * Supplies the list bind wraps; may still be null when inflation finishes.
     */
    private LogFilesListModel model;
    private Toolbar toolbar;
    private TextView helperTextView;
    /**
     * Holds the RadListView found in onFinishInflate; it stays null until then, which bind checks.
     */
    private RadListView logFilesListView;
    /**
     * Replaced on every bind; the helper text visibility is read from its items.
     */
    private LogFilesAdapter listViewAdapter;
    /**
     * Row layout handed to each new adapter; setItemListViewLayoutResourceId replaces it and
     * rebinds.
     */
    private int itemListViewLayoutResourceId = R.layout.activity_show_measurement_list_item;
    /**
     * The last alert dialog shown, kept so the next one can dismiss it first.
     */
    private AlertDialog alertDialog;
    /**
     * Null whenever no progress dialog is showing.
     */
    private ProgressDialog progressDialog;

    public LogFilesListView(Context context, AttributeSet attrs) {
        // Child views are looked up in onFinishInflate, because the inflater adds them only after
        // this constructor has run.
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolbar = (Toolbar) findViewById(R.id.activity_log_file_list_view_toolbar);
        // The menu may hold more items, but onMenuItemClick handles only settings and
        // show-log-files.
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
        helperTextView = (TextView) findViewById(R.id.activity_log_file_list_view_helper_text);
        logFilesListView = (RadListView) findViewById(R.id.activity_log_file_list_view_listview);
        logFilesListView.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int position, MotionEvent motionEvent) {
                // A tap needs an adapter, and bind builds one only with a model, so model is
                // non-null here; position indexes the model's current list.
                viewListener.onLogfileClicked(model.getLogFileOnPosition(position));
            }

            @Override
            public void onItemLongClick(int position, MotionEvent motionEvent) {
            }
        });
        // Covers a model set before inflation finished.
        bind();
    }

    public void setModel(LogFilesListModel model) {
        this.model = model;
        // Covers inflation that finished before the model was set.
        bind();
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setItemListViewLayoutResourceId(int itemListViewLayoutResourceId) {
        this.itemListViewLayoutResourceId = itemListViewLayoutResourceId;
        // A new row layout takes effect only in a new adapter, so the list is rebuilt.
        bind();
    }

    /**
     * Baut einen neuen Adapter über die aktuelle Liste des Models, denn setLogFiles ersetzt die
     * Liste. Ohne Model oder vor dem Inflaten passiert nichts.
     */
    private void bind() {
        if (model != null && logFilesListView != null) {
            // The adapter gets the model's current list object; the delete callback passes on only
            // the position, not the entry.
            listViewAdapter = new LogFilesAdapter(model.getLogFiles(), new LogFilesAdapter.LogFilesAdapterListener() {
                @Override
                public void onDeleteItemPressed(int position, LogFileMetaInfo logFileMetaInfo) {
                    viewListener.onDeleteLogFileRequestByUser(position);
                }
            }, itemListViewLayoutResourceId);
            logFilesListView.setAdapter(listViewAdapter);
            // Example: a model with no log files makes the helper text visible; one or more
            // entries hide it.
            helperTextView.setVisibility(listViewAdapter.getItems().isEmpty() ? VISIBLE : GONE);
        }
    }

    public void setHelperText(int textResourceId) {
        // Only valid after inflation, since helperTextView is found in onFinishInflate.
        helperTextView.setText(textResourceId);
    }

    public void updateToolbarTitle(String title, String subtitle) {
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any other item ID returns false, so the click counts as unhandled.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                viewListener.onSettings();
                handled = true;
                break;
            case R.id.action_show_logfiles:
                viewListener.onShowLogFiles();
                handled = true;
                break;
        }
        return handled;
    }

    /*
    MESSAGES FROM BUS!!!
     */
    @Subscribe
    public void answerEventOnlineLogFilesListReceived(EventOnlineLogFilesListReceived event) {
        // Both bus events mean the model's list may have been replaced or shortened, so each just
        // rebinds.
        bind();
    }

    @Subscribe
    public void answerEventOnlineLogFileRemoved(EventOnlineLogFileRemoved event) {
        bind();
    }

    public void registerBusEvents() {
        // Subscribe methods are called only while registered; each register call needs a matching
        // unRegisterFromBusEvents.
        AmlogApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        AmlogApplication.getBus().unregister(this);
    }

    /////////////////////////////// dialogs ////////////////////////////////////////////////////////
    /**
     * OK meldet das Log-File zum Löschen, Abbrechen schließt nur den Dialog.
     */
    public void showConfirmDeletionDialog(final LogFileMetaInfo logFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_confirm_deletion_title);
        builder.setMessage(getResources().getString(R.string.dialog_confirm_deletion_message));
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The entry captured when the dialog was built is the one reported, even if the
                // list has changed since.
                viewListener.onDeleteLogFile(logFile);
            }
        });
        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        createAndShowDialog(builder);
    }

    /**
     * Only an OK button; closing the dialog any other way does not call the listener.
     */
    public void showReallyStopActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.data_logger_activity_stop_retrieval_process_title);
        builder.setMessage(getResources().getString(R.string.data_logger_activity_stop_retrieval_process));
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                viewListener.onStopCurrentRetrievalCommand();
            }
        });
        createAndShowDialog(builder);
    }

    public void showConfirmDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_confirm_disconnect_request_to_user_title);
        builder.setMessage(getResources().getString(R.string.dialog_confirm_disconnect_request_to_user_message));
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        createAndShowDialog(builder);
    }

    private void createAndShowDialog(AlertDialog.Builder builder) {
        // Dismissing first keeps one alert on screen and stops the field from dropping a dialog
        // that is still showing.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Spinner ohne Ende. Bricht der Benutzer ihn ab, geht das über onCancel an den ViewListener.
     */
    public void showInfiniteProgressDialog(int titleTextResourceId, String infoString, boolean cancelable) {
        // Replaces any spinner already showing instead of stacking a second one.
        dismissProgressDialogs();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(titleTextResourceId);
        progressDialog.setMessage(infoString);
        progressDialog.setCancelable(cancelable);
        // onCancel fires only when the user cancels a cancelable dialog; dismissProgressDialogs
        // does not trigger it.
        progressDialog.setOnCancelListener(this);
        progressDialog.show();
    }

    /**
     * dismiss statt cancel, damit das Schließen aus dem Code nicht onCancel auslöst.
     */
    public void dismissProgressDialogs() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so repeated calls do nothing.
            progressDialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        viewListener.onCancelProgressDialogbyUser();
    }

    //////////// view listener   //////////////////////////////////////////////////////////////////
    public interface ViewListener {
        void onLogfileClicked(LogFileMetaInfo logFileMetaInfo);

        void onSettings();

        void onShowLogFiles();

        /**
         * The position refers to the model's current list; the entry itself is not passed.
         */
        void onDeleteLogFileRequestByUser(int position);

        /**
         * In this class, called only from the OK button of showConfirmDeletionDialog.
         */
        void onDeleteLogFile(LogFileMetaInfo logFile);

        /**
         * Reached through onCancel when the user cancels a cancelable progress dialog.
         */
        void onCancelProgressDialogbyUser();

        /**
         * In this class, called only from the OK button of showReallyStopActionDialog.
         */
        void onStopCurrentRetrievalCommand();
    }
}
