/*
 * Builds the main screen from an inflated layout: once inflation ends, it wires the toolbar menu
 * and the start button to itself and forwards each recognised tap to a ViewListener. It also shows
 * three Bluetooth LE status dialogs and reports each button press through that same listener. A
 * caller must call setViewListener before any tap or dialog button can fire, because every handler
 * calls the listener without a null check. At most one dialog is tracked at a time: each show
 * method first closes the tracked one, then stores the new one for later dismissal and text
 * sizing.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.R;

public class MainView
	extends RelativeLayout
	implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
	// ====================================================================
	// region > MAIN VIEW
	// ====================================================================
	private AlertDialog alertDialog;
	/**
	 * Kept so that onClick can be hooked up once inflation is done.
	 */
	private Button startButton;


	public MainView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}


	@Override
	protected void onFinishInflate()
	{
		// Child views can only be found after inflation has finished, so lookups come after the
		// super call.
		super.onFinishInflate();

		Toolbar toolbar = (Toolbar)findViewById(R.id.main_activity_toolbar);
		toolbar.inflateMenu(R.menu.menu_main);
		toolbar.setTitle(R.string.app_name);
		// Menu taps go to onMenuItemClick, which hands them on to the listener.
		toolbar.setOnMenuItemClickListener(this);

		startButton = (Button)findViewById(R.id.main_activity_button_start);
		startButton.setOnClickListener(this);
	}
	// ====================================================================
	// endregion > MAIN VIEW
	// ====================================================================


	// ====================================================================
	// region > PRIVATE FIELDS / HANDLER
	// ====================================================================
	private ViewListener viewListener;
	// ====================================================================
	// endregion > PRIVATE FIELDS / HANDLER
	// ====================================================================


	// ====================================================================
	// region > ViewListener UND SETTER
	// ====================================================================
	public interface ViewListener
	{
		void onSettings();
		void onShowLogFiles();
		void onStart();

		void onNoBLEFeatureDialogConfirmed();
		void onUserAllowsUsToActivateBLE();
		void onUserWantsToContinueWithoutBLEActivated();
		void onUserFinishsApp();
		void onBLECouldNotBeEnabledInfoConfirmed();
	}


	/**
	 * Holds the single listener used by all menu, button and dialog callbacks; a later call
	 * replaces the earlier one.
	 */
	public void setViewListener(ViewListener viewListener)
	{
		this.viewListener = viewListener;
	}
	// ====================================================================
	// endregion > ViewListener
	// ====================================================================


	// ====================================================================
	// region > MENU
	// ====================================================================
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The method returns true only for the settings and log-file items, so the toolbar can
		// pass any other item on.
		boolean consumed = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				viewListener.onSettings();
				consumed = true;
				break;
			case R.id.action_show_logfiles:
				viewListener.onShowLogFiles();
				consumed = true;
				break;
		}

		return consumed;
	}
	// ====================================================================
	// endregion > MENU
	// ====================================================================


	// ====================================================================
	// region > VIEW LISTENERS
	// ====================================================================
	@Override
	public void onClick(View v)
	{
		// Only the start button is registered here; any other view id is ignored.
		switch (v.getId())
		{
			case R.id.main_activity_button_start:
				viewListener.onStart();
				break;
		}
	}
	// ====================================================================
	// endregion > VIEW LISTENERS
	// ====================================================================


	// ====================================================================
	// region > DIALOGS
	// ====================================================================
	private void createAndShowDialog(AlertDialog.Builder builder)
	{
		// The field keeps only the latest dialog, which is what dismissOpenDialogs and the text
		// sizing work on.
		alertDialog = builder.create();
		alertDialog.show();
	}


	public void dismissOpenDialogs() {
		// Only the most recently shown dialog can be closed this way, and nothing happens if none
		// has been shown yet.
		if (null != alertDialog) alertDialog.dismiss();
	}


	public void showNoBLEFeatureOnDeviceInfo()
	{
		// Closing the old dialog first keeps the tracked field from pointing at a dialog that is
		// still open but no longer tracked.
		dismissOpenDialogs();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(R.string.dialog_no_ble_feature_title);
		builder.setMessage(R.string.dialog_no_ble_feature_message);

		// This dialog stays cancelable, so back or an outside tap raises the same confirmation
		// callback as the OK button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				viewListener.onNoBLEFeatureDialogConfirmed();
			}
		});

		builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewListener.onNoBLEFeatureDialogConfirmed();
			}
		});

		createAndShowDialog(builder);
		// Sizing has to come after show, because AlertDialog builds its message view and buttons
		// only then, and before that the lookups return null.
		applyTextSizes(alertDialog);
	}


	public void showAskUserToLetUsEnableBLE()
	{
		dismissOpenDialogs();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(R.string.dialog_ask_user_enabling_ble_title);
		builder.setMessage(R.string.dialog_ask_user_enabling_ble_message);
		// Not cancelable, so the user must pick one of the three buttons and exactly one listener
		// callback follows.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.dialog_button_activate, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewListener.onUserAllowsUsToActivateBLE();
			}
		});

		builder.setNegativeButton(R.string.default_button_ignorieren, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewListener.onUserWantsToContinueWithoutBLEActivated();
			}
		});

		// The neutral button gives a third way out besides activating or ignoring.
		builder.setNeutralButton(R.string.dialog_button_finish, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewListener.onUserFinishsApp();
			}
		});

		createAndShowDialog(builder);
		applyTextSizes(alertDialog);
	}


	public void showBLECouldNotBeEnabledInfo()
	{
		dismissOpenDialogs();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(R.string.dialog_error_info_title);
		builder.setMessage(R.string.dialog_bluetooth_could_not_be_activated);
		// Not cancelable, so the only way to close it is OK, which always tells the listener.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				viewListener.onBLECouldNotBeEnabledInfoConfirmed();
			}
		});

		createAndShowDialog(builder);
		applyTextSizes(alertDialog);
	}


	/**
	 * Sets the message and any positive, neutral or negative button to one shared size; any view
	 * the dialog lacks is skipped through its null check.
	 */
	public void applyTextSizes(AlertDialog alertDialog)
	{
		TextView messageTextView = (TextView)alertDialog.findViewById(android.R.id.message);

		if (null != messageTextView) {
			// getDimension returns pixels and setTextSize(float) reads sp, so dividing by density
			// gives back the dp value: for example, 16dp at density 2.0 is 32px, and 32 / 2 = 16.
			messageTextView.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
		}

		Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

		if (null != button) {
			button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
		}

		button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

		if (null != button) {
			button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
		}

		button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		if (null != button) {
			button.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
		}
	}
	// ====================================================================
	// endregion > DIALOGS
	// ====================================================================

}
