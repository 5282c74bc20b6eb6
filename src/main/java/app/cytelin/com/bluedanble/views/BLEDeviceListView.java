/*
 * A custom RelativeLayout screen that shows BLE devices from a BLEDeviceListModel in a RadListView
 * and passes every user action (item tap, long press, toolbar menu, dialog buttons) to a
 * ViewListener. The screen makes no decisions itself. onFinishInflate wires up the widgets and
 * starts a looping fade on the status text. bind then attaches an adapter once both the model and
 * the inflated list exist. While registered on the application bus, three event types only redraw
 * the list. The screen also owns at most one progress dialog, whose one-second ticker fills a
 * 30-step bar, and keeps a reference to its latest alert dialog so a new one can close the old.
 */
package app.cytelin.com.bluedanble.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.events.ConnectTimerChangedEvent;
import app.cytelin.com.bluedanble.events.EventConnectingToDevice;
import app.cytelin.com.bluedanble.events.EventDeviceListChanged;
import app.cytelin.com.bluedanble.models.BLEDeviceListModel;
import app.cytelin.com.bluedanble.views.viewAdapter.BLEDeviceInfoAdapter;

import com.squareup.otto.Subscribe;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.RadListView;

/**
 * The only constructor takes an AttributeSet, so this view is created by inflating XML. The child
 * views it looks up by id must be present in that layout.
 */
public class BLEDeviceListView extends RelativeLayout implements Toolbar.OnMenuItemClickListener  {

    private static final String TAG = BLEDeviceListView.class.getSimpleName();
    private RadListView deviceListView;
    private ListViewAdapter listViewAdapter;
    private TextView statusInfoView;
    private ViewListener viewListener;
    private BLEDeviceListModel model;
    /**
     * Non-null from showConnectProgressbar until hideProgressDialog. The Cancel button only
     * dismisses it, so the instance stays here and is reused.
     */
    private ProgressDialog progressDialog;
    /**
     * tickerHandler and tickerRunnable are set and cleared together: createTicker sets both and
     * resetTickerHandler nulls both.
     */
    private Handler tickerHandler;
    private Runnable tickerRunnable;
    /**
     * Holds only the most recently created alert dialog, which is the one dismissOpenDialogs can
     * close.
     */
    private AlertDialog alertDialog;

    public BLEDeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * bind dereferences deviceListView, so the layout must already be inflated when this is
     * called.
     */
    public void setModel(BLEDeviceListModel model) {
        this.model = model;
        bind();
    }

    // Sets up toolbar, device list and status view, then binds the model if already known
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Toolbar toolbar = (Toolbar) findViewById(R.id.ble_devicelist_activity_toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setTitle(R.string.ble_scan_activity_title);
        toolbar.setOnMenuItemClickListener(this);
        deviceListView = (RadListView) findViewById(R.id.ble_devicelist_listview);
        // Click connects to a device, long press changes its alias name
        deviceListView.addItemClickListener(new RadListView.ItemClickListener() {
            @Override
            public void onItemClick(int position, MotionEvent motionEvent) {
                // Neither callback checks viewListener, so setViewListener must be called before
                // the list can be touched.
                viewListener.onBLEDeviceClicked(position);
            }
            @Override
            public void onItemLongClick(int position, MotionEvent motionEvent) {
                viewListener.onUserPressedChangeAliasName(position);
            }
        });
        // Content shown when the list has no items
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing the list as parent with attachToRoot false gives the empty view layout params
        // without adding it as a child. setEmptyContent then places it.
        View emptyContentView = inflater.inflate(R.layout.activity_ble_device_list_empty_content, deviceListView, false);
        deviceListView.setEmptyContent(emptyContentView);
        statusInfoView = (TextView) findViewById(R.id.ble_devicelist_activity_status_info_view);
        // Let the status text blink, restarting the animation whenever it ends
        ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(statusInfoView, "alpha", 0.4F, 1.0F);
        animFadeIn.setDuration(1500);
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(statusInfoView, "alpha", 1.0F, 0.4F);
        animFadeOut.setDuration(1500);
        AnimatorSet backgroundFadeInOff = new AnimatorSet();
        // The fade out runs first and then the fade in, so one cycle is 3000 ms with alpha going
        // 1.0 to 0.4 and back. Restarting in onAnimationEnd makes it loop for as long as the view
        // is attached to a window; once its screen is gone, the last cycle ends it.
        backgroundFadeInOff.play(animFadeOut).before(animFadeIn);
        backgroundFadeInOff.play(animFadeIn);
        backgroundFadeInOff.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Without this check, the loop would keep animating a view that is no longer on
                // screen. Once detached, the cycle that just ended is the last one.
                if (ViewCompat.isAttachedToWindow(BLEDeviceListView.this)) {
                    animation.start();
                }
            }
        });
        backgroundFadeInOff.start();
        bind();
    }

    /**
     * Each call builds a new adapter over the model's device collection and replaces the old one.
     * The bus handlers refresh whichever adapter was set last.
     */
    private void bind() {
        if(model != null) {
            listViewAdapter = new BLEDeviceInfoAdapter(model.getBLEDeviceInfos().getAll(), null);
            deviceListView.setAdapter(listViewAdapter);
        }
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                viewListener.onSettings();
                break;
            case R.id.action_show_logfiles:
                viewListener.onShowLogFiles();
                break;
            default:
                break;
        }
        // Returns false even for handled items, so the click is not reported as consumed.
        return false;
    }
    /*
    MESSAGES FROM BUS!!!
     */
    @Subscribe
    public void answerDeviceListChanged(EventDeviceListChanged event) {
        // Each handler only asks the current adapter to redraw its rows. Before bind has run, the
        // event is ignored.
        Log.d(TAG, "Got Event DeviceListChanged");
        if(listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }
    @Subscribe
    public void answerEventConnectingToDevice(EventConnectingToDevice event) {
        if(listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }
    @Subscribe
    public void answerConnectTimerChangedEvent(ConnectTimerChangedEvent event) {
        if(listViewAdapter != null) {
            listViewAdapter.notifyDataSetChanged();
        }
    }

    public void registerBusEvents() {
        // Otto finds the @Subscribe methods of this object here, and they stay active until
        // unRegisterFromBusEvents. Otto throws if an object is unregistered without being
        // registered, so calls must be paired.
        AmlogApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        AmlogApplication.getBus().unregister(this);
    }

    public void setStatusMessage(int textResourceId) {
        // The null check lets callers set a message before onFinishInflate without a crash; such a
        // message is dropped.
        if(statusInfoView != null) {
            statusInfoView.setText(textResourceId);
        }
    }

    public void setStatusMessage(String text) {
        if(statusInfoView != null) {
            statusInfoView.setText(text);
        }
    }

    public void showConnectProgressbar() {
        // A showing dialog is cancelled and nulled, so the next block builds a fresh one. A
        // dismissed but not nulled dialog (after Cancel) is reused and reconfigured below.
        if (progressDialog != null && progressDialog.isShowing()) {
            hideProgressDialog();
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getResources().getString(R.string.activity_ble_device_list_connecting_progress_title));
        progressDialog.setMessage(getResources().getString(R.string.activity_ble_device_list_connecting_progress_message));

        // With one tick per second, the bar is full after 30 seconds. For example, after 12 ticks
        // it shows 12 of 30.
        progressDialog.setMax(30);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);

        // Hide percent and number texts, the progress bar alone is shown
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressNumberFormat(null);

        // Order matters here: the listener is told first, then the ticker is stopped so it cannot
        // advance the bar, then progress is reset for reuse, and only then is the dialog closed.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancels the connection
                viewListener.onStopConnectingToDevice();
                resetTickerHandler();
                progressDialog.setProgress(0);
                dialog.dismiss();
            }
        });

        progressDialog.show();

        // Dialog child views exist only after show, which is why styling happens after that call.
        TextView mesageView = (TextView) progressDialog.findViewById(android.R.id.message);
        if(mesageView != null) {
            mesageView.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
        }

        // Convert the pixel dimension into a size relative to the display density
        Button button = progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
        if(button != null) {
            // getDimension returns pixels but setTextSize(float) expects sp. For example, 24 px at
            // density 2.0 gives 12, which draws as 24 px at the default font scale.
            button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }

        // Start the ticker that advances the progress
        createTicker();
    }

    private void createTicker() {
        // Clearing any earlier chain first keeps exactly one runnable posting, so the bar advances
        // one step per second and not faster.
        resetTickerHandler();
        tickerHandler = new Handler();
        tickerRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    // Clamped at the maximum, so at 30 it stays 30 while the runnable keeps
                    // rescheduling itself.
                    progressDialog.setProgress(Math.min(progressDialog.getProgress() + 1, progressDialog.getMax()));
                    // Set the Next Runnable start after given delay
                    tickerHandler.postDelayed(this, 1000L);
                }
            }
        };
        // Set Initial Runnable start after given delay
        tickerHandler.postDelayed(tickerRunnable, 1000L);
    }

    private void resetTickerHandler() {
        if (tickerHandler != null) {
            // removeCallbacks drops a post that is pending but has not run yet, so no further tick
            // happens after this.
            tickerHandler.removeCallbacks(tickerRunnable);
            tickerRunnable = null;
            tickerHandler = null;
        }
    }

    /**
     * Safe to call repeatedly: each step is guarded, and the ticker is stopped before the dialog
     * so no tick can touch it.
     */
    public void hideProgressDialog() {
        resetTickerHandler();
        if(progressDialog != null) {
            progressDialog.setProgress(0);
            // cancel closes the dialog. Nulling the field below makes the next
            // showConnectProgressbar build a new instance.
            progressDialog.cancel();
        }
        progressDialog = null;
    }

    public void showReconnectMessageBox(int tryCount, int maxTryCount) {

        // Any progress dialog or earlier alert is closed first, so only this message box is on
        // screen.
        hideProgressDialog();
        dismissOpenDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.ble_device_list_activity_title_disconnect_messagebox);
        // The resource's format arguments are filled in order. For example, tryCount 2 and
        // maxTryCount 5 give the second of five tries.
        builder.setMessage(String.format(getResources().getString(R.string.ble_device_list_activity_reconnect_try_count_message), tryCount, maxTryCount));
        // Not cancelable, so back or an outside tap does nothing. Only the cancel button closes it
        // and tells the listener.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_cancel_reconnect_progress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewListener.onUserCancelsReconnectTries();
            }
        });
        createAndShowDialog(builder);
        applyTextSizes(alertDialog);
    }

    public void showDisconnectedMessageBox() {
        hideProgressDialog();
        dismissOpenDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.ble_device_list_activity_title_disconnect_messagebox);
        // The app name from resources fills the single format argument of the message.
        builder.setMessage(String.format(getResources().getString(R.string.ble_device_list_activity_disconnected_message), getResources().getString(R.string.app_name)));
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unchanged, just dismiss
            }
        });
        createAndShowDialog(builder);
        // Text sizes are set after show, because the message view and buttons are looked up on the
        // shown dialog.
        applyTextSizes(alertDialog);
    }

    private void createAndShowDialog(AlertDialog.Builder builder) {
        // Overwrites the field without closing the previous dialog. Callers run dismissOpenDialogs
        // beforehand for that reason.
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void dismissOpenDialogs() {
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void applyTextSizes(AlertDialog alertDialog) {
        // Each lookup can return null, for example a button role the dialog does not use, so every
        // size change is guarded. All four get the same sp conversion as the progress dialog
        // button.
        TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
        if(message != null) {
            message.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }

        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(button != null) {
            button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
        button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if(button != null) {
            button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
        button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(button != null) {
            button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
    }

    public void showEditAliasNameDialog(String aliasName) {
        hideProgressDialog();
        dismissOpenDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_change_alias_name_title);
        builder.setCancelable(false);
        // Inflated with a null root because the builder places it. The final local lets the button
        // listeners read the name field later.
        final TableLayout tableLayout = (TableLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change_alias_name, null);
        builder.setView(tableLayout);
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText newNameView = (EditText) tableLayout.findViewById(R.id.dialog_change_alias_name_new_name);
                if(newNameView != null) {
                    String newAliasName = newNameView.getText().toString();
                    // The text is passed as typed, with no trimming or empty check.
                    viewListener.onChangeAliasName(newAliasName);
                }
            }
        });
        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the two dialog buttons report back, because setCancelable(false) blocks
                // other ways to close it.
                viewListener.onCancelChangeAliasName();
            }
        });
        createAndShowDialog(builder);
        // apply text sizes
        applyTextSizes(alertDialog);
        // Show the current alias name
        TextView oldNameView = (TextView) tableLayout.findViewById(R.id.dialog_change_alias_name_old_name);
        if(oldNameView != null) {
            oldNameView.setText(aliasName);
        }

        EditText newNameView = (EditText) tableLayout.findViewById(R.id.dialog_change_alias_name_new_name);
        if(newNameView != null) {
            // aliasName must be non-null, since its length is read for the selection below.
            newNameView.setText(aliasName);
            // Select the whole name
            newNameView.setSelection(0, aliasName.length());
        }
        Button button = (Button) tableLayout.findViewById(R.id.dialog_change_alias_name_reset_to_default_button);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText newNameView = (EditText) tableLayout.findViewById(R.id.dialog_change_alias_name_new_name);
                    if(newNameView != null) {
                        // Only the text field is changed. The listener hears of the new name only
                        // if OK is pressed, and the dialog stays open. The model must hold a
                        // device to change here, or this line fails on null.
                        newNameView.setText(model.getDeviceToChangeAliasName().getOriginalDeviceName());
                        if(listViewAdapter != null) {
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Every method is called from a UI callback of this view without a null check, so an
     * implementation must be set first. Positions are list indexes from RadListView.
     */
    public interface ViewListener {
        void onBLEDeviceClicked(int position);
        void onUserPressedChangeAliasName(int position);
        void onSettings();
        void onShowLogFiles();
        void onStopConnectingToDevice();
        void onUserCancelsReconnectTries();
        void onChangeAliasName(String newName);
        void onCancelChangeAliasName();
    }
}
