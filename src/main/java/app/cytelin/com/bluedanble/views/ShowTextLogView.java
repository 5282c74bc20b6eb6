/*
 * Custom layout that shows a log file's content as plain text under a toolbar whose settings item
 * is forwarded to a ViewListener. It can show a spinner progress dialog and one alert dialog at a
 * time. When EventShowTextLogFileChanged arrives over the Otto bus, the text is reloaded from the
 * model, so setModel and registerBusEvents must both happen before that event is posted.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.events.EventShowTextLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowTextLogModel;

import com.squareup.otto.Subscribe;

public class ShowTextLogView extends RelativeLayout implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView logFileTextView;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private ViewListener viewListener;
    private ShowTextLogModel model;

    public ShowTextLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        toolbar = (Toolbar) findViewById(R.id.show_text_log_activity_toolbar);
        toolbar.setTitle(R.string.show_text_log_activity_title);
        /*
        * Dazu muss man ein extra Layout definieren, und das löst sich dann automatisch in die Optionselemente wieder auf
        * */
        toolbar.inflateMenu(R.menu.menu_without_files_button);
        toolbar.setOnMenuItemClickListener(this);
        logFileTextView = (TextView) findViewById(R.id.show_text_log_activity_log);
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                // viewListener must already be set, or a settings click fails here.
                viewListener.onSettings();
                break;

            default:
                break;
        }

        return false;
    }

    public void setLogFileText(String logFileText) {
        // A null text keeps whatever is already displayed.
        if (logFileText != null) {
            logFileTextView.setText(logFileText);
        }
    }

    public void showProgressBar(int titleTextResourceId, int textResourceId) {
        // The previous spinner is cancelled so a new call never leaves two dialogs open.
        if (progressDialog != null) {
            cancelProgressBar();
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(titleTextResourceId);
        progressDialog.setMessage(getResources().getString(textResourceId));
        progressDialog.show();
    }

    public void cancelProgressBar() {
        // The reference is kept after cancelling. Only the next showProgressBar replaces it.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    public void showAlertDialog(int titleResourceId, int messageResourceId) {
        // Dismisses any open alert first, so only one is shown.
        cancelAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(messageResourceId));
        builder.setTitle(titleResourceId);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    public void cancelAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void setModel(ShowTextLogModel logViewModel) {
        model = logViewModel;
    }

    public void registerBusEvents() {
        AmlogApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        AmlogApplication.getBus().unregister(this);
    }

    /**
     * Das EreignisObjekt enthält nur eine Referenz auf Daten im Datenmodell.
     */
    @Subscribe
    public void answerEventShowTextLogFileChanged(EventShowTextLogFileChanged Event) {
        if (Event != null) {
            logFileTextView.setText(model.getLogFileText());
        }
    }

    /**
     * Implemented by the hosting screen to open settings when the toolbar item is chosen.
     */
    public interface ViewListener {
        void onSettings();
    }

}
