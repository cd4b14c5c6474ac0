/*
 * Lets the user edit a destination's name, phone, website, info text and favourites folder, then
 * save it into the Favourites store. The destination arrives as an ObjectRegistry id in the
 * launching intent and leaves the same way: Save registers it again, puts the new id in the result
 * intent and finishes with code 2, while back finishes with code 1. Across recreation,
 * onSaveInstanceState puts a fresh registry id and the widget text in the bundle, and onCreate
 * restores both and rebuilds the folder spinner through bindViews. validateInput, applyChanges,
 * isUnchanged and selectedFolderName share one spinner rule: position 0 means a typed new folder,
 * 1 the main folder, and higher a named folder.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.config.DebugPreferences;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.Page;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Util;

/**
 * EditInfoActivity shows details of a point or address record, for editing or viewing
 */
public class EditInfoActivity extends BaseActivity implements MessageListener {

	//////////////////////////////////////////////////////////////////////////////////////////
	//										Fields
	//////////////////////////////////////////////////////////////////////////////////////////
	private int destinationId;
	/**
	 * The record being edited; applyChanges replaces it with the object it actually changed, and
	 * saving a new record may replace it with a type 4 copy.
	 */
	private Page destination;
	/**
	 * Spinner entries: the new-folder label, the main-folder label, then each distinct folder name
	 * from the store.
	 */
	private ArrayAdapter folderAdapter;

	/**
	 * Spinner position of the main folder entry; selectedFolderName maps it to a null group.
	 */
	private static short mainFolderIndex = 1;
	/**
	 * Spinner position of the new-folder entry, the one that shows the folder name box.
	 */
	private static short newFolderIndex = 0;

	/**
	 * True while the error dialog is open; saved and restored so that recreation reopens it with
	 * missingNameMessage.
	 */
	private boolean missingNameDialogUp;
	private String missingNameMessage;
	private AlertDialog missingNameDialog;

	//////////////////////////////////////////////////////////////////////////////////////////
	//									Life-cycle management
	//////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Registers the destination again because onCreate unregisters whatever id it reads, so
		// each restore needs a fresh id.
		this.destinationId = ObjectRegistry.register(this.destination);
		// Any failure, for example a missing view when onCreate returned early, is logged and the
		// rest of the state is skipped.
		try {
			// Save contents and status of dialog widgets
			outState.putInt("Destination", this.destinationId);
			EditText nameEdit = (EditText)this.findViewById(R.id.nameEdit);
			EditText phoneEdit = (EditText)this.findViewById(R.id.phoneText);
			EditText websiteEdit = (EditText)this.findViewById(R.id.websiteEdit);
			EditText infoEdit = (EditText)this.findViewById(R.id.infoEdit);
			EditText newFolderEdit = (EditText)this.findViewById(R.id.newFolderText);
			Spinner folderSpinner = (Spinner)this.findViewById(R.id.folderSpinner);

			outState.putString("NameEdit", nameEdit.getText().toString());
			outState.putString("PhoneEdit", phoneEdit.getText().toString());
			outState.putString("WebsiteEdit", websiteEdit.getText().toString());
			outState.putString("InfoEdit", infoEdit.getText().toString());
			// For an ArrayAdapter the item id is the position, so this stores the spinner
			// position.
			outState.putInt("SelectedFolderItem", (int)folderSpinner.getSelectedItemId());
			// The typed folder name is kept only when the new-folder entry is selected.
			if (folderSpinner.getSelectedItemId() == this.newFolderIndex) {
				outState.putString("NewFolderEdit", newFolderEdit.getText().toString());
			}
			else {
				outState.putBoolean("NewFolderSelected", false);
			}
			outState.putBoolean("MissingNameDialogIsUp", this.missingNameDialogUp);
			outState.putString("MissingNameMessage", this.missingNameMessage);
		}
		catch (Exception exc) {
			Log.w("EditInfoActivity", "Failed to save instance state", exc);
		}
	}

	/**
	 * Make all required bindings of views
	 *
	 * @param folderSpinner
	 * @param nameEdit
	 * @param phoneEdit
	 * @param newFolderEdit
	 * @param websiteEdit
	 * @param infoEdit
	 * @param newFolderLabel
	 */
	private void bindViews(final Spinner folderSpinner, final EditText nameEdit, final EditText phoneEdit, final EditText newFolderEdit, final EditText websiteEdit, final EditText infoEdit, final TextView newFolderLabel) {
		// Bind the Save button
		Button saveButton = (Button)this.findViewById(R.id.saveButton);
		// Saving takes one of two paths chosen by isSynced: an existing favourite is updated and
		// the store saved, while any other record is made type 4 and added if the store has no
		// match. Both paths end by returning the destination through the registry with result code
		// 2.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String dialogMessage;
				if (EditInfoActivity.this.destination.isSynced()) {
					// A changed favourite; save changes
					dialogMessage = EditInfoActivity.this.getString(R.string.INFO_YOUR_CHANGES_HAVE_BEEN_SAVED);

					// isUnchanged returns true when some field differs, so the update and save run
					// only for real edits; with no edits the activity still finishes with the
					// saved message.
					if (EditInfoActivity.this.isUnchanged(nameEdit, phoneEdit, folderSpinner, newFolderEdit, websiteEdit, infoEdit)) {
						// On failure validateInput has already shown the error dialog, so
						// returning keeps the screen open for correction.
						if (!EditInfoActivity.this.validateInput(nameEdit, folderSpinner, newFolderEdit)) {
							return;
						}
						if (!EditInfoActivity.this.applyChanges(nameEdit, folderSpinner, newFolderEdit, phoneEdit, websiteEdit, infoEdit)) {
							return;
						}
						EditInfoActivity.this.destination.touch();
						Favourites.getInstance().save(true, true);
					}
				}
				else {
					dialogMessage = EditInfoActivity.this.getString(R.string.INFO_DESTINATION_HAS_BEEN_SAVED);
					if (!EditInfoActivity.this.applyChanges(nameEdit, folderSpinner, newFolderEdit, phoneEdit, websiteEdit, infoEdit)) {
						return;
					}
					// A destination named exactly GiveMeDebugMode switches on the debug
					// preference; the record is still saved under that name.
					if(nameEdit.getText().toString().equals("GiveMeDebugMode")) {
						DebugPreferences.getInstance(EditInfoActivity.this.getApplicationContext()).setDebugEnabled(true);
					}

					// A record of any other type is replaced by a Page built from it with type 4
					// before being added.
					if (EditInfoActivity.this.destination.type != 4) {
						EditInfoActivity.this.destination = new Page(EditInfoActivity.this.destination, (byte) 4);
					}
					// findMatch keeps the same destination from being added to the store twice.
					if (Favourites.getStore().findMatch(EditInfoActivity.this.destination) == null) {
						// Not yet in the Favourites
						Favourites.getInstance().addDestination(EditInfoActivity.this.destination);
					}
				}
				
				// Return through an intent
				Intent resultIntent = new Intent();
				// Registered again because the caller receives only an id, not the object.
				EditInfoActivity.this.destinationId = ObjectRegistry.register(EditInfoActivity.this.destination);
				resultIntent.putExtra("Destination", EditInfoActivity.this.destinationId);
				resultIntent.putExtra("SaveDialogMessage", dialogMessage);
				EditInfoActivity.this.setResult(2, resultIntent);
				EditInfoActivity.this.finish();
			}
		});

		/***********************************************************************************
		 *         						 Bind the folderSpinner
		 ***********************************************************************************/
		DestinationStore store = Favourites.getStore();
		int maxSize = store.size();
		// Received entries are offered as a folder only when the edited destination is itself in
		// the received group.
		boolean destinationIsReceived = Util.nullSafeEquals("@@received", this.destination.group);
		List<String> list = new ArrayList<String>();
		list.add(this.getString(R.string.FAVOURITES_NEW_FOLDER));
		list.add(this.getString(R.string.FAVOURITES_MAIN_FOLDER));
		// Defaults to the main folder unless the destination's own group is found in the loop.
		int groupIndex = EditInfoActivity.mainFolderIndex;
		for (int i = 0; i < maxSize; i++) {
			String folder = store.getDestination(i).group;
			boolean isRcv = Util.nullSafeEquals("@@received", folder);
			// Entries with no group belong to the main folder and are skipped; received entries
			// are skipped unless the edited destination is received.
			if ((folder == null) || (!destinationIsReceived && isRcv)) {
				continue;
			}
			String displayName = folder;
			if (isRcv) {
				// Treat all received folders as one
				displayName = this.getString(R.string.FAVOURITES_RECEIVED_DESTINATIONS);
			}
			// Each folder name appears once. Example: store groups Work, null, Work, Home give
			// New, Main, Work, Home, and a destination in Home starts the spinner at position 3.
			if (!list.contains(displayName)) {
				list.add(displayName);
				if (Util.nullSafeEquals(folder, this.destination.group)) {
					// In case we're editing a favorite; startup the spinner with the correct index
					groupIndex = list.size() - 1;
				}
			}
		}
		
		this.folderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		this.folderAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
		folderSpinner.setAdapter(this.folderAdapter);
		folderSpinner.setPrompt(Util.getString(671));
		folderSpinner.setSelection(groupIndex);
		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView parentView, View selectedView, int position, long id) {
				// The id equals the position here, so position 0 shows the folder name box and
				// focuses it; any other entry hides it and makes it unfocusable.
				if (Integer.valueOf((int)id) == EditInfoActivity.this.newFolderIndex) {
					newFolderLabel.setVisibility(View.VISIBLE);
					newFolderEdit.setVisibility(View.VISIBLE);
					newFolderEdit.setFocusableInTouchMode(true);
					newFolderEdit.requestFocus();
				}
				else {
					newFolderLabel.setVisibility(View.GONE);
					newFolderEdit.setVisibility(View.GONE);
					newFolderEdit.setFocusable(false);
				}
			}

			public void onNothingSelected(AdapterView parentView) {
			}			
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When not ready, nothing is shown, bound or restored.
		if (!checkReady()) {
			return;
		}

		setContentView(R.layout.activity_edit_info);

		final Spinner folderSpinner = (Spinner)this.findViewById(R.id.folderSpinner);
		final EditText nameEdit = (EditText)this.findViewById(R.id.nameEdit);
		final EditText phoneEdit = (EditText)this.findViewById(R.id.phoneText);
		final EditText websiteEdit = (EditText)this.findViewById(R.id.websiteEdit);
		final EditText infoEdit = (EditText)this.findViewById(R.id.infoEdit);
		final TextView newFolderLabel = (TextView)this.findViewById(R.id.newFolderLabel);
		final EditText newFolderEdit = (EditText)this.findViewById(R.id.newFolderText);

		if (savedInstanceState == null) {
			// 1st sequence, destination passed in the intent
			this.destinationId = this.getIntent().getIntExtra("Destination", -1);
			// The id from the intent, -1 when absent, is handed to unregister; whenever an id is
			// needed again the destination is registered afresh.
			this.destination = (Page)ObjectRegistry.unregister(this.destinationId);
			if (this.destination != null) {
				nameEdit.setText(this.destination.getName());
				// Only the first ';'-separated token of title fills the phone box; applyChanges
				// merges the edited value back into the whole list.
				phoneEdit.setText((this.destination.title == null) ? "" : new Tokenizer(this.destination.title, ';').nextToken());
				websiteEdit.setText((this.destination.description == null) ? "www." : this.destination.description);
				infoEdit.setText((this.destination.label == null) ? "" : this.destination.label);
				this.bindViews(folderSpinner, nameEdit, phoneEdit, newFolderEdit, websiteEdit, infoEdit, newFolderLabel);
			}
			else {
				// Without a destination the fields get blank defaults and bindViews is not called.
				nameEdit.setText("");
				phoneEdit.setText("");
				websiteEdit.setText("www.");
				infoEdit.setText("");
			}
		}
		else {
			// 2nd sequence, restore screen to current state
			this.destinationId = savedInstanceState.getInt("Destination");
			this.destination = (Page)ObjectRegistry.unregister(this.destinationId);
			// Ends the activity when the registry has no entry, since every action here works on
			// the destination.
			if (this.destination == null) {
				Log.e("EditInfoActivity", "No saved destination, exit");
				this.finish();
				return;
			}
			nameEdit.setText((String)savedInstanceState.getString("NameEdit"));
			phoneEdit.setText(savedInstanceState.getString("PhoneEdit"));
			websiteEdit.setText(savedInstanceState.getString("WebsiteEdit"));
			infoEdit.setText(savedInstanceState.getString("InfoEdit"));
			int selectedFolderIndex = savedInstanceState.getInt("SelectedFolderItem");
			// bindViews selects the destination's own folder, so the saved selection is applied
			// after it to override that.
			this.bindViews(folderSpinner, nameEdit, phoneEdit, newFolderEdit, websiteEdit, infoEdit, newFolderLabel);
			folderSpinner.setSelection(selectedFolderIndex);
			if (selectedFolderIndex == 0) {
				// Reverse actions take place in: folderSpinner.setOnItemSelectedListener
				newFolderLabel.setVisibility(View.VISIBLE);
				newFolderEdit.setVisibility(View.VISIBLE);
				newFolderEdit.setText(savedInstanceState.getString("NewFolderEdit"));
			}
			this.missingNameDialogUp = savedInstanceState.getBoolean("MissingNameDialogIsUp");
			// Reopens the error dialog that was open before recreation, with the same message.
			if (this.missingNameDialogUp) {
				this.missingNameMessage = savedInstanceState.getString("MissingNameMessage");
				this.showErrorDialog(this.missingNameMessage);
			}
		}	
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		// checkReady is called only when not restarting, and the return skips nothing.
		if (!restarting && checkReady()) {
			return;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//										Worker methods
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Validate typed in data
	 *
	 * @param nameEdit
	 * @param folderSpinner
	 * @param newFolderEdit
	 * @return true for valid data
	 */
	private boolean validateInput(EditText nameEdit, Spinner folderSpinner, EditText newFolderEdit) {
		String nameString = nameEdit.getText().toString();
		// An empty name fails first; each failure stores its message so the dialog can be reopened
		// after recreation.
		if (nameString.length() == 0) {
			this.missingNameMessage = this.getString(R.string.INFO_DESTINATION_SAVE_MISSING_NAME);
			this.showErrorDialog(this.missingNameMessage);
			return false;
		}
		try {
			// Called only for its check: a selected new-folder entry with a blank name throws,
			// which becomes the missing folder name error.
			this.selectedFolderName(folderSpinner, newFolderEdit);
		}
		catch (IllegalArgumentException exc) {
			this.missingNameMessage = this.getString(R.string.INFO_DESTINATION_SAVE_MISSING_FOLDER_NAME);
			this.showErrorDialog(this.missingNameMessage);
			return false;
		}

		return true;
	}
	
	/**
	 * Fill fields from the widgets
	 *
	 * @param nameEdit
	 * @param folderSpinner
	 * @param newFolderEdit
	 * @param phoneEdit
	 * @param websiteEdit
	 * @param infoEdit
	 * @return true for success
	 */
	private boolean applyChanges(EditText nameEdit, Spinner folderSpinner, EditText newFolderEdit, EditText phoneEdit, EditText websiteEdit, EditText infoEdit) {
		// Start by ruling out bad input
		if (!this.validateInput(nameEdit, folderSpinner, newFolderEdit)) {
			return false;
		}

		// The destination will hold all the changes
		Page savedDestination = Favourites.getStore().findById(this.destination.syncFlag);
		if (savedDestination == null) {
			savedDestination = this.destination;
		}
		Page changedDestination = null;
		if (savedDestination == null) {
			changedDestination = this.destination;
		}
		else {
			changedDestination = Favourites.getStore().findMatch(savedDestination);
		}
		if (changedDestination == null) {
			changedDestination = this.destination;
		}

		// Fields are updated with what is in the widgets now
		String nameString = nameEdit.getText().toString();
		String folderName = this.selectedFolderName(folderSpinner, newFolderEdit);
		changedDestination.setName(nameString);
		changedDestination.group = folderName;
		// A type 6 record becomes type 4 once its folder is anything but the received group; other
		// types keep their type.
		if (changedDestination.type == 6) {
			if (!"@@received".equals(folderName)) {
				changedDestination.type = 4;
			}
		}

		// ... and updated by merging the currently changed values
		String changedValue = Tokenizer.mergeList(phoneEdit.getText().toString(), changedDestination.title, ';');
		changedDestination.title = changedValue;

		changedValue = websiteEdit.getText().toString();
		changedValue = (changedValue.length() == 0 || changedValue.equals("www.")) ? null : changedValue;
		changedDestination.description = changedValue;

		changedValue = infoEdit.getText().toString();
		changedValue = (changedValue.length() == 0) ? null : changedValue;
		changedDestination.label = changedValue;
		
		// From here destination refers to the edited object, which the Save handler registers for
		// the result.
		this.destination = changedDestination;
		return true;
	}

	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// Result code 1 with no Destination extra, unlike code 2 from Save.
		this.setResult(1, result);
		this.finish();
	}

	/**
	 * Compare the widgets with the favourite
	 *
	 * @param nameEdit
	 * @param phoneEdit
	 * @param folderSpinner
	 * @param newFolderEdit
	 * @param websiteEdit
	 * @param infoEdit
	 * @return true if any field differs from the favourite
	 */
	private boolean isUnchanged(EditText nameEdit, EditText phoneEdit, Spinner folderSpinner, EditText newFolderEdit, EditText websiteEdit, EditText infoEdit) {
		// Returns true as soon as one field differs from the destination and false only when every
		// field matches.
		if (!nameEdit.getText().toString().equals(this.destination.getName())) {
			return true;
		}

		boolean notEqual;
		try {
			// notEqual is true when the two folders are equal; a blank new-folder name throws and
			// counts as a change.
			notEqual = Util.nullSafeEquals(this.destination.group, this.selectedFolderName(folderSpinner, newFolderEdit));
		}
		catch (Exception exc) {
			return true;
		}
		if (!notEqual) {
			return true; 
		}

		// The phone is compared after the same merge applyChanges uses, so an unchanged token
		// leaves the list equal.
		String changedPhone = Tokenizer.mergeList(phoneEdit.getText().toString(), this.destination.title, ';');
		if (!Util.nullSafeEquals(changedPhone, this.destination.title)) {
			return true;
		}

		String changedWebsite = websiteEdit.getText().toString();
		// Normalised the same way as in applyChanges, so both methods agree on what no website
		// means.
		changedWebsite = (changedWebsite.length() == 0 || changedWebsite.equals("www.")) ? null : changedWebsite;
		if (!Util.nullSafeEquals(changedWebsite, this.destination.description)) {
			return true;
		}

		String changedInfo = infoEdit.getText().toString();
		changedInfo = (changedInfo.length() == 0) ? null : changedInfo;
		if (!Util.nullSafeEquals(changedInfo, this.destination.label)) {
			return true;
		}

		return false;		
	}

	private String selectedFolderName(Spinner folderSpinner, EditText newFolderEdit) throws IllegalArgumentException {
		// The item id equals the position for this adapter, so it is compared with the fixed
		// indexes.
		int selected = (int)folderSpinner.getSelectedItemId();
		if (selected == this.newFolderIndex) {
			String typedName = newFolderEdit.getText().toString();
			if (typedName.length() == 0) {
				// Thrown for an empty new folder name; validateInput turns it into an error dialog
				// and isUnchanged into a change.
				throw new IllegalArgumentException();
			}
			return typedName;
		}
		else if (selected == this.mainFolderIndex) {
			return null;
		}
		else {
			String group = (String)folderSpinner.getSelectedItem();
			// The localized received label maps back to the internal @@received group name.
			if (this.getString(R.string.FAVOURITES_RECEIVED_DESTINATIONS).equals(group)) {
				group = "@@received";
			}
			return group;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//									UI interactions
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Show error dialog
	 */
	protected void showErrorDialog(String message) {
		// Set before showing so that a state save while the dialog is open records it; the OK
		// handler clears it.
		this.missingNameDialogUp = true;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				EditInfoActivity.this.missingNameDialogUp = false;
				EditInfoActivity.this.missingNameDialog.cancel();
			}
		};
		this.missingNameDialog = this.createDialog(null, message, R.string.BUTTON_OK, listener);
		this.missingNameDialog.show();
	}

	/**
	 * Events from requests are ignored here.
	 */
	@Override
	public void onEvent(Request request, int eventType, Object data) {
	}
}
