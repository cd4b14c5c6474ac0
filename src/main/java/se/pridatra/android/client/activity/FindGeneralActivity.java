/*
 * Builds a search form whose title and rows depend on the activity context number (1 address, 2
 * person, 3 company, 4 intersection, 5 position), validates what was typed and starts
 * DestinationSelectActivity with the query and history entries. onCreate binds InputRow helpers to
 * layout views. setupSpinners then fills the country and sub-type spinners and sends selections
 * through onSpinnerItemSelected, which stores the chosen country in Settings, narrows the
 * suggestion filter and, in address mode, rebuilds the visible rows from a category descriptor. A
 * shared TextWatcher enables the find button, and onClickFind calls one search method per mode,
 * which is read again through ActivityIntents at each call.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.widget.AutoCompleteTextView;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Itinerary;
import se.pridatra.model.ItemTable;
import se.pridatra.model.RouteTable;
import se.pridatra.support.Services;
import se.pridatra.util.SpeedSample;
import se.pridatra.util.Tokenizer;

public class FindGeneralActivity extends BaseActivity {

    /**
     * Rows for the active mode; fields a mode does not use stay null, so every later use checks
     * for null first.
     */
    private InputRow nameInput;
    private InputRow secondStreetInput;
    private InputRow cityInput;
    private InputRow placeInput;
    /**
     * cityInput, numberInput, regionInput and postalInput are assigned only by applyCategory, so
     * outside address mode they stay null.
     */
    private InputRow numberInput;
    private InputRow regionInput;
    private InputRow postalInput;
    private InputRow countryRow;
    private InputRow subTypeRow;

    private InputRow latitudeInput;
    private InputRow longitudeInput;

    private InputRow templateRow; // Shared row used for the optional address fields
    private ViewGroup containerView;
    /**
     * Descriptor of the category last laid out by applyCategory, kept so that selecting the same
     * category again does not rebuild the rows.
     */
    private String lastCategoryKey;

    private Button findButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// If the activity is not ready it returns before setContentView, leaving every row and button
	// field null.
	if (!checkReady()) {
	    return;
	}
	setContentView(R.layout.activity_find_general);
	findButton = (Button) findViewById(R.id.button1);
	if (findButton == null) {
	    return;
	}
	findButton.setClickable(true);
	containerView = (ViewGroup) findViewById(R.id.activity_find_general_viewcontainer);

	// Setup the rows depending of activity mode
	subTypeRow = new InputRow(R.id.text5, R.id.spinner1);
	countryRow = new InputRow(R.id.text6, R.id.spinner2);
	switch (ActivityIntents.getActivityContext(this)) {
	    case 1:
		// Address search
		setTitle(R.string.BUTTON_FIND_ADDRESS);
		nameInput = new InputRow(R.id.text1, R.id.edit1);
		placeInput = new InputRow(android.support.v4.R.id.text2, R.id.edit2);
		templateRow = new InputRow(R.id.text4, R.id.edit4);
		// The cache ids passed to applyCacheId match the history kinds the search methods store: 1
		// for street names, 4 for person names, 2 for company names, 3 for coordinates.
		nameInput.applyCacheId(1);
		break;

	    case 2:
		// Person search
		setTitle(R.string.BUTTON_FIND_PERSON);
		nameInput = new InputRow(R.id.text1, R.id.edit1);
		nameInput.setLabelAndHint(
			getString(R.string.YWP_PERSON_NAME),
			getString(R.string.YWP_EXAMPLE_PERSON_NAME));
		placeInput = new InputRow(android.support.v4.R.id.text2, R.id.edit2);
		placeInput.setLabelAndHint(
			getString(R.string.YWP_PERSON_PLACE),
			getString(R.string.YWP_EXAMPLE_PERSON_PLACE));
		nameInput.applyCacheId(4);
		countryRow.setLabelAndHint(getString(R.string.GENERAL_COUNTRY), null);
		break;

	    case 3:
		// Company search
		setTitle(R.string.BUTTON_FIND_COMPANY);
		nameInput = new InputRow(R.id.text1, R.id.edit1);
		nameInput.setLabelAndHint(
			getString(R.string.YWP_COMPANY_NAME),
			getString(R.string.YWP_EXAMPLE_COMPANY_NAME));
		placeInput = new InputRow(android.support.v4.R.id.text2, R.id.edit2);
		placeInput.setLabelAndHint(
			getString(R.string.YWP_COMPANY_PLACE),
			getString(R.string.YWP_EXAMPLE_COMPANY_PLACE));
		nameInput.applyCacheId(2);
		countryRow.setLabelAndHint(getString(R.string.GENERAL_COUNTRY), null);
		break;

	    case 4:
		// Intersection search
		setTitle(R.string.BUTTON_FIND_INTERSECTION);
		nameInput = new InputRow(R.id.text1, R.id.edit1);
		secondStreetInput = new InputRow(android.support.v4.R.id.text2, R.id.edit2);
		placeInput = new InputRow(R.id.text3, R.id.edit3);
		nameInput.setLabelAndHint(
			getString(R.string.INTERSECTIONINPUT_STREET_NAME_1),
			getString(R.string.INTERSECTIONINPUT_STREET_NAME_1_HELP));
		nameInput.applyCacheId(1);
		secondStreetInput.setLabelAndHint(
			getString(R.string.INTERSECTIONINPUT_STREET_NAME_2),
			getString(R.string.INTERSECTIONINPUT_STREET_NAME_2_HELP));
		secondStreetInput.applyCacheId(1);
		placeInput.setLabelAndHint(
			getString(R.string.ADDRESSINPUT_CITY_POSTAL_CODE),
			getString(R.string.ADDRESSINPUT_CITY_HELP));
		countryRow.setLabelAndHint(getString(R.string.GENERAL_COUNTRY), null);
		break;

	    case 5:
		// Position search
		setTitle(R.string.BUTTON_FIND_POSITION);
		latitudeInput = new InputRow(R.id.text1, R.id.edit1);
		longitudeInput = new InputRow(android.support.v4.R.id.text2, R.id.edit2);
		latitudeInput.setLabelAndHint(
			getString(R.string.GENERAL_LATITUDE),
			getString(R.string.POSITIONINPUT_LATITUDE_HELP));
		latitudeInput.applyCacheId(3);
		longitudeInput.setLabelAndHint(
			getString(R.string.GENERAL_LONGITUDE),
			getString(R.string.POSITIONINPUT_LONGITUDE_HELP));
		longitudeInput.applyCacheId(3);
		countryRow.setRowVisibility(View.GONE);
		// Setting these rows to null makes setupSpinners, onSpinnerItemSelected and refreshRows
		// skip them in position mode.
		countryRow = null;
		subTypeRow.setRowVisibility(View.GONE);
		subTypeRow = null;
		break;
	}
	// setupSpinners runs first because in address mode its initial selection calls applyCategory,
	// which attaches the rows. registerTextWatchers checks isShown, so it only sees the rows that
	// are attached at that point.
	setupSpinners();
	registerTextWatchers();
    }

    @Override
    protected void onPause() {
	super.onPause();
    }

    @Override
    protected void onResume() {
	super.onResume();
	// The rows' suggestion lists are refreshed on resume unless the inherited restarting flag is
	// set or the activity is not ready.
	if (!restarting && checkReady()) {
	    refreshRows();
	}
    }

    // Return true if "My current location" was selected
    private boolean isMyLocationSelected() {
	// Compares the trimmed place text with the localized current-location label, so only an exact
	// match counts.
	if (placeInput != null) {
	    return placeInput.toString().equals(getString(R.string.GENERAL_MY_CURRENT_LOCATION));
	}
	return false;
    }

    // Return a coordinated query if "My current location" was selected
    private String myLocationQuery() {
	if (isMyLocationSelected()) {
	    // Builds "__myCurrentLocation,<lat>,<lon>" from the micro-unit getters of the map
	    // controller's last position, which then stands in for the city text.
	    GeoPoint board = AppCore.getInstance().mapController.getLastPosition();
	    return "__myCurrentLocation,"
		    + board.getLatitudeMicro()
		    + ","
		    + board.getLongitudeMicro();
	} else {
	    return null;
	}
    }

    public void onClickFind(View v) {
	try {
	    ClientUtils.hideKeyboard(this);
	    // Any Throwable from a search is logged and swallowed, so a failing search leaves the form
	    // open with no error message shown.
	    switch (ActivityIntents.getActivityContext(this)) {
		case 1:
		    searchAddress();
		    break;
		case 2:
		case 3:
		    searchPlace();
		    break;
		case 4:
		    searchIntersection();
		    break;
		case 5:
		    searchPosition();
		    break;
	    }
	} catch (Throwable th) {
	    Log.w("FindGeneralActivity", "Excpetion", th);
	}
    }

    private void searchPlace() {
	// Context 2 (person) picks the country's setterItem service; context 3 (company) picks its
	// getterItem.
	boolean isCoordinates = ActivityIntents.isActivityContext(this, 2);
	ItemTable countryInfo = (ItemTable) countryRow.spinner.getSelectedItem();
	RouteTable companyService = isCoordinates ? countryInfo.setterItem : countryInfo.getterItem;

	// Validate input fields with some basic tests
	String name = nameInput.toString();
	boolean isCityClean = true;
	String cityQuery = myLocationQuery();
	if (cityQuery == null) {
	    cityQuery = placeInput.toString();
	    // A typed city containing '*' or '?' is rejected, while the current-location query skips
	    // this check.
	    isCityClean = isWildcardFree(cityQuery);
	} else {
	    isCityClean = true;
	}
	if (name.startsWith("+4")) {
	    // A name starting with "+4" loses its first three characters and gets a leading "0", so
	    // "+46701234" becomes "0701234".
	    name = "0" + name.substring(3);
	}
	if (name.length() == 0) {
	    showError(getString(R.string.INFO_PLEASE_ENTER_A_VALID_NAME), null);
	    return;
	}
	if (!isCityClean) {
	    showError(getString(R.string.INFO_YWP_INVALID_CITY_NAME), null);
	    return;
	}

	// Add to history
	AddCacheContainer cache0 = new AddCacheContainer(isCoordinates ? 4 : 2, name);
	Itinerary selection = new Itinerary(countryInfo.name, name, cityQuery, isCoordinates ? 6 : 4, companyService.kind);
	Intent intent = ActivityIntents.createIntent(this, DestinationSelectActivity.class);
	DestinationSelectActivity.putItineraryExtras(intent, getActivityType(), selection, new AddCacheContainer[]{cache0}, true);
	ActivityIntents.startActivity(this, intent);
    }

    private void searchIntersection() {
	// The country comes from Settings, not from the spinner; in this mode storeSelection copies
	// each spinner choice into Settings.country.
	String country = Settings.getInstance().country;
	String cityQuery = myLocationQuery();
	String street1 = nameInput.toString();
	String street2 = secondStreetInput.toString();
	String city = cityQuery == null ? placeInput.toString() : cityQuery;

	// A search needs at least one of the two streets. An empty street gets a null history entry,
	// so the array passed on may hold nulls.
	if (street1.length() <= 0 && street2.length() <= 0) {
	    showError(getString(R.string.INFO_LOOKUP_INVALID_INPUT), null);
	    return;
	}
	AddCacheContainer cache0 = street1.length() > 0 ?
		new AddCacheContainer(1, street1) : null;
	AddCacheContainer cache1 = street2.length() > 0 ?
		new AddCacheContainer(1, street2.toString()) : null;
	Intent intent = ActivityIntents.createIntent(this, DestinationSelectActivity.class);
	DestinationSelectActivity.putIntersectionExtras(intent, country, city, street1, street2, new AddCacheContainer[]{cache0, cache1});
	ActivityIntents.startActivity(this, intent);
    }

    private void searchPosition() {
	// Validate input fields with some basic tests
	String latStr = latitudeInput.toString();
	String lonStr = longitudeInput.toString();
	// Only emptiness is checked here; the text is not parsed as a number.
	if (latStr.length() == 0 || lonStr.length() == 0) {
	    showError(getString(R.string.INFO_WRONG_FORMAT_ON_POSITION), null);
	    return;
	}

	// Add to history
	AddCacheContainer cache0 = new AddCacheContainer(3, latStr);
	AddCacheContainer cache1 = new AddCacheContainer(3, lonStr);
	Intent intent = ActivityIntents.createIntent(this, DestinationSelectActivity.class);
	// putPositionExtras takes longitude before latitude, which is why lonStr comes first.
	DestinationSelectActivity.putPositionExtras(intent, lonStr, latStr, new AddCacheContainer[]{cache0, cache1});
	ActivityIntents.startActivity(this, intent);
    }

    private void searchAddress() {
	Settings settings = Settings.getInstance();
	Address addressQuery = new Address();
	boolean skipValidation = false;
	String cityQuery = myLocationQuery();
	if (cityQuery != null) {
	    skipValidation = true;
	} else {
	    cityQuery = placeInput.toString();
	    addressQuery.setCountryCode(settings.country);
	}

	// This block repeats the current-location test above: it rebuilds the same query, and
	// otherwise sets the country code again.
	if (isMyLocationSelected()) {
	    GeoPoint board = AppCore.getInstance().mapController.getLastPosition();
	    cityQuery = "__myCurrentLocation,"
		    + board.getLatitudeMicro()
		    + ","
		    + board.getLongitudeMicro();
	    skipValidation = true;
	} else {
	    addressQuery.setCountryCode(settings.country);
	}
	addressQuery.setCity(cityQuery);
	// Fill in the address from the visible rows
	if (nameInput != null && nameInput.isShown()) {
	    addressQuery.setStreet(nameInput.toString());
	}
	if (cityInput != null && cityInput.isShown()) {
	    addressQuery.setHouseNumber(cityInput.toString());
	}
	if (numberInput != null && numberInput.isShown()) {
	    addressQuery.setDistrict(numberInput.toString());
	}
	if (postalInput != null && postalInput.isShown()) {
	    addressQuery.setPostalCode(postalInput.toString());
	}
	if (regionInput != null && regionInput.isShown()) {
	    addressQuery.setRegion(regionInput.toString());
	}

	// Now check if input has minimum information to perform a search and
	// Dispatch to the next activity
	if (skipValidation || addressQuery.isValid()) {
	    // Log this search and add to history
	    Tracker.logError(this, "Address search");
	    Intent intent = ActivityIntents.createIntent(this, DestinationSelectActivity.class);
	    AddCacheContainer cache0 = nameInput != null && nameInput.textLength() > 0 ?
		    new AddCacheContainer(1, nameInput.toString()) : null;
	    // Region text is stored in history as kind 0 and the street text as kind 1. A row that is
	    // null or empty gives a null entry.
	    AddCacheContainer cache1 = regionInput != null && regionInput.textLength() > 0 ?
		    new AddCacheContainer(0, regionInput.toString()) : null;
	    DestinationSelectActivity.putAddressSearchExtras(intent, getActivityType(), addressQuery, true, new AddCacheContainer[]{cache0, cache1});
	    ActivityIntents.startActivity(this, intent);
	} else {
	    showError(getString(R.string.INFO_LOOKUP_INVALID_INPUT), null);
	}
    }

    private void setupSpinners() {
	// No spinners are set up in position mode, or when the country row is not shown.
	if (countryRow == null || !countryRow.isShown()) {
	    return;
	}

	Vector groupList = null;
	ItemTable selectedGroup = null;
	ItemTable selectedItem = null;

	if (ActivityIntents.isActivityContextIn(this, new int[]{2, 3})) {
	    // Persons and companies get a filtered country list and preselect the stored home country
	    // or default country; if no name matches, nothing is preselected.
	    groupList = ItemTable.filter(ActivityIntents.isActivityContext(this, 2));
	    String defaultCountry =
		    ActivityIntents.isActivityContext(this, 2) ?
		    Settings.getInstance().homeCountry :
		    Settings.getInstance().defaultCountry;
	    if (groupList != null) {
		for (int a = 0, n = groupList.size(); a < n; a += 1) {
		    if (((ItemTable) groupList.elementAt(a)).name.equals(defaultCountry)) {
			selectedGroup = (ItemTable) groupList.elementAt(a);
			break;
		    }
		}
	    }
	} else if (ActivityIntents.isActivityContextIn(this, new int[]{1, 4})) {
	    groupList = new Vector();
	    // Address and intersection modes list only top-level items. If the stored country is a
	    // child item, its parent is selected in the main spinner and the child in the sub-type
	    // spinner.
	    selectedItem = ItemTable.findByName(Settings.getInstance().country);
	    selectedGroup = selectedItem;
	    if (selectedItem != null && selectedItem.parentItem != null) {
		selectedGroup = selectedItem.parentItem;
	    }
	    // Only top-level items go into the main list
	    ItemTable[] itemArray = ItemTable.allItems;
	    if (itemArray != null) {
		for (int a = 0; a < itemArray.length; a++) {
		    ItemTable item = itemArray[a];
		    if (item.parentItem == null) {
			groupList.addElement(item);
		    }
		}
	    }
	}
	if (groupList != null) {
	    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, groupList);
	    adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
	    countryRow.spinner.setAdapter(adapter);
	    if (selectedGroup != null) {
		countryRow.spinner.setSelection(groupList.indexOf(selectedGroup));
		// The selection handler is called directly here because the listeners are only attached in
		// the posted Runnable below, after these programmatic selections.
		onSpinnerItemSelected(countryRow.spinner, groupList.indexOf(selectedGroup));
		populateSubSpinner(selectedGroup, selectedItem);
	    }
	}

	// Set listeners after the initial selection has been applied
	countryRow.spinner.post(new Runnable() {
	    @Override
	    public void run() {
		AdapterView.OnItemSelectedListener adapterItemListener = new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			onSpinnerItemSelected((Spinner) parent, position);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
			// Ignore
		    }
		};

		countryRow.spinner.setOnItemSelectedListener(adapterItemListener);
		// Both spinners share one listener, and onSpinnerItemSelected tells them apart by
		// comparing the spinner with subTypeRow.spinner.
		subTypeRow.spinner.setOnItemSelectedListener(adapterItemListener);
	    }
	});
    }

    private void populateSubSpinner(ItemTable selectedGroup, ItemTable selectedItem) {
	if (selectedGroup == null) {
	    return;
	}

	// Collect the children of the selected group
	Vector subList = null;
	// Each item whose parent is the selected group is added to the list. The first child found
	// also adds a synthetic "All" entry at index 0, so a group with two children gives three
	// entries.
	ItemTable[] itemArray = ItemTable.allItems;
	for (int a = 0; a < itemArray.length; a += 1) {
	    ItemTable item = itemArray[a];
	    if (item.parentItem == selectedGroup) {
		if (subList == null) {
		    // Craft one super list item for 'All'
		    subList = new Vector();
		    ItemTable mock = new ItemTable();
		    mock.label = getAllLabel();
		    subList.add(mock);
		}
		subList.addElement(item);
	    }
	}
	// A group without children hides the sub-type row and empties any adapter left from an earlier
	// group.
	if (subList != null) {
	    subTypeRow.setRowVisibility(View.VISIBLE);
	    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, subList);
	    adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
	    subTypeRow.spinner.setAdapter(adapter);
	    if (selectedItem != null) {
		subTypeRow.spinner.setSelection(subList.indexOf(selectedItem));
		// Apply the sub item unless it is the group itself
		if (!selectedItem.equals(selectedGroup)) {
		    onSpinnerItemSelected(subTypeRow.spinner, subList.indexOf(selectedItem));
		}
	    }
	} else {
	    subTypeRow.setRowVisibility(View.GONE);
	    // Also clear any leftovers
	    if (subTypeRow.spinner.getAdapter() != null) {
		((ArrayAdapter) subTypeRow.spinner.getAdapter()).clear();
	    }
	}
    }

    private void onSpinnerItemSelected(Spinner spinner, int position) {
	ItemTable item = (ItemTable) spinner.getItemAtPosition(position);
	// Tells the two spinners apart, since one listener serves both.
	boolean isSubCategory = subTypeRow != null && spinner == subTypeRow.spinner;
	RouteTable company = null;

	switch (ActivityIntents.getActivityContext(this)) {
	    case 2:
	    case 3:
		// Pick the provider for the selected country
		company = ActivityIntents.isActivityContext(this, 2) ?
			item.setterItem : item.getterItem;
		// A country with no service for this mode changes nothing: no logo, no stored setting and
		// no filter update.
		if (company == null) {
		    return;
		}

		// Show the provider logo
		SpeedSample data = company.secondaryRef;
		ImageView iconView = (ImageView) findViewById(R.id.provider_logo);
		if (data != null) {
		    // The service's SpeedSample is encoded to bytes by the image factory and decoded into
		    // a bitmap for the logo; without a sample the logo is hidden.
		    byte[] imageData = Services.imageFactory.encode(data);
		    iconView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
		    iconView.setVisibility(View.VISIBLE);
		} else {
		    iconView.setVisibility(View.GONE);
		}

		// Update AutoCompleteTextView filter and cache if selected country changed
		storeSelection(item);
		placeInput.setCountryFilter(item);
		placeInput.resetDropDown();
		break;

	    // Intersection mode relabels the sub-type row with the item's return type and then runs
	    // the address branch as well.
	    case 4:
		// Falls through to the address case
		if (subTypeRow != null) {
		    subTypeRow.setLabelAndHint(item.getReturnType(), null);
		}

	    case 1:
		if (isSubCategory) {
		    // Choosing the synthetic "All" entry applies the parent country selected in the main
		    // spinner instead.
		    if (getAllLabel().equals(item.label)) {
			item = (ItemTable) countryRow.spinner.getSelectedItem();
		    }
		} else {
		    // A change in the main spinner rebuilds the sub-type list for the new group, with
		    // nothing preselected.
		    populateSubSpinner(item, null);
		}
		applyCategory(item);
		storeSelection(item);
		placeInput.setCountryFilter(item);
		placeInput.resetDropDown();
		break;
	}
    }

    /**
     * Returns false if the text contains '*' or '?'; a null string passes. For example, "Sto*"
     * fails and "Stockholm" passes.
     */
    private boolean isWildcardFree(String str) {
	boolean passed = true;
	if (str != null) {
	    // These characters are treated as wildcards, so reject them
	    int wildcard = str.indexOf("*");
	    if (wildcard == -1) {
		wildcard = str.indexOf("?");
	    }

	    if (wildcard != -1) {
		passed = false;
	    }
	}
	return passed;
    }

    private void registerTextWatchers() {
	// Enable the search button once the relevant fields have text
	TextWatcher textWatcher = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable s) {
		boolean enable = false;
		// Position mode needs both coordinates. The other modes need text in the name, place or
		// cityInput row. cityInput has no watcher of its own, so its text only counts when a
		// watched field changes.
		if (ActivityIntents.getActivityContext(FindGeneralActivity.this) == 5) {
		    enable = (latitudeInput != null && latitudeInput.textLength() > 0)
			    && (longitudeInput != null && longitudeInput.textLength() > 0);
		} else {
		    enable = (nameInput != null && nameInput.textLength() > 0)
			    || (placeInput != null && placeInput.textLength() > 0);
		    enable |= cityInput != null && cityInput.textLength() > 0;
		}
		findButton.setEnabled(enable);
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	};
	if (nameInput != null && nameInput.isShown()) {
	    nameInput.editor.addTextChangedListener(textWatcher);
	}
	if (placeInput != null && placeInput.isShown()) {
	    placeInput.editor.addTextChangedListener(textWatcher);
	}
	if (latitudeInput != null && latitudeInput.isShown()) {
	    latitudeInput.editor.addTextChangedListener(textWatcher);
	}
	if (longitudeInput != null && longitudeInput.isShown()) {
	    longitudeInput.editor.addTextChangedListener(textWatcher);
	}
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_ENTER) {
	    // Enter is only consumed when a view inside the container has focus; otherwise it goes to
	    // the superclass.
	    View focus = containerView != null ? containerView.findFocus() : null;
	    // We need to take some precautions depending if the we have focus right
	    // now and if the next view in tab order is an empty edit box.
	    if (focus != null) {
		View next = focus.focusSearch(View.FOCUS_DOWN);
		// Move focus to the next view if it is an empty edit box
		if (next != null && isEmptyEditText(next)) {
		    return true;
		}
		// Otherwise drop the soft keyboard
		hideKeyboard();
		return true;
	    }
	} else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    hideKeyboard();
	}
	return super.onKeyUp(keyCode, event);
    }

    private void hideKeyboard() {
	// Closes any open suggestion list and moves focus to the container before hiding the keyboard,
	// so no editor keeps focus.
	View focus = containerView.findFocus();
	if (focus != null && focus instanceof AutoCompleteTextView) {
	    ((AutoCompleteTextView) focus).dismissDropDown();
	}
	containerView.requestFocus();
	ClientUtils.hideKeyboard(this);
    }

    // Check if the supplied view is an edit text with zero length and set
    // focus to it if so.
    private boolean isEmptyEditText(View view) {
	// Text that is only whitespace counts as empty, and the view receives focus as a side effect.
	if (view != null && view instanceof EditText) {
	    if (((EditText) view).getText().toString().trim().length() == 0) {
		view.requestFocus();
		return true;
	    }
	}
	return false;
    }

    private void storeSelection(ItemTable selectedCountry) {
	String name = selectedCountry.name;
	Settings callback = Settings.getInstance();
	// Address and intersection modes update the shared country and record it as recent only when
	// it changes. Persons keep their own home country and companies their own default country.
	switch (ActivityIntents.getActivityContext(this)) {
	    case 1:
	    case 4:
		if (!name.equals(callback.country)) {
		    callback.country = name;
		    ItemTable.addRecent(name);
		}
		break;
	    case 2:
	    case 3:
		boolean isPerson = ActivityIntents.isActivityContext(this, 2);
		String oldName = isPerson ? Settings.getInstance().homeCountry : Settings.getInstance().defaultCountry;
		if (!oldName.equals(name)) {
		    if (isPerson) {
			callback.homeCountry = name;
		    } else {
			callback.defaultCountry = name;
		    }
		}
		break;
	}
	// Schedule saving the settings
	callback.scheduleSave();
    }

    private void applyCategory(ItemTable selectedCategory) {
	// Only address mode builds its rows from a category descriptor.
	if (ActivityIntents.getActivityContext(this) != 1) {
	    return;
	}
	String category = selectedCategory.getDescriptor();
	if (category.equals(lastCategoryKey)) {
	    return;
	}
	lastCategoryKey = category;

	// Rebuild the rows from the category descriptor
	containerView.removeAllViews();
	cityInput = numberInput = postalInput = regionInput = null;

	// Each entry is a type character, a label and a hint
	for (Tokenizer navi = new Tokenizer(category, ';');
		navi.hasMoreTokens();) {
	    char term = navi.nextToken().charAt(0);
	    String label = navi.nextToken();
	    String hint = navi.nextToken();
	    InputRow targetRow;
	    switch (term) {
		case 'S':
		    targetRow = nameInput;
		    break;
		case 'I':
		    // Types I, P, R and N all claim the same templateRow, so one descriptor using several
		    // of them leaves those fields pointing at one row, which the last of them relabels.
		    if (numberInput == null) {
			numberInput = templateRow;
		    }
		    targetRow = numberInput;
		    break;
		case 'P':
		    if (postalInput == null) {
			postalInput = templateRow;
		    }
		    targetRow = postalInput;
		    break;
		case 'R':
		    if (regionInput == null) {
			regionInput = templateRow;
		    }
		    targetRow = regionInput;
		    break;
		case 'N':
		    if (cityInput == null) {
			cityInput = templateRow;
		    }
		    targetRow = cityInput;
		    break;
		case 'O':
		    targetRow = countryRow;
		    break;
		case 'T':
		    targetRow = subTypeRow;
		    break;
		case 'C':
		    targetRow = placeInput;
		    break;
		default:
		    continue;
	    }
	    // Rows are attached in descriptor order, each made visible and relabelled.
	    targetRow.setRowVisibility(View.VISIBLE);
	    targetRow.setLabelAndHint(label, hint);
	    targetRow.attachTo(containerView);
	}
	containerView.addView(findButton);
    }

    private void refreshRows() {
	// Reset the drop-downs of all rows
	if (nameInput != null) {
	    nameInput.resetDropDown();
	}
	if (secondStreetInput != null) {
	    secondStreetInput.resetDropDown();
	}
	if (cityInput != null) {
	    cityInput.resetDropDown();
	}
	if (placeInput != null) {
	    placeInput.resetDropDown();
	}
	if (numberInput != null) {
	    numberInput.resetDropDown();
	}
	if (postalInput != null) {
	    postalInput.resetDropDown();
	}
	if (regionInput != null) {
	    regionInput.resetDropDown();
	}
	if (countryRow != null) {
	    countryRow.resetDropDown();
	}
	if (subTypeRow != null) {
	    subTypeRow.resetDropDown();
	}
	if (latitudeInput != null) {
	    latitudeInput.resetDropDown();
	}
	if (longitudeInput != null) {
	    longitudeInput.resetDropDown();
	}
    }

    protected void refocusButton() {
	// Clears whatever view holds focus and makes the find button focusable, so that it takes focus
	// after the editor action.
	if (getCurrentFocus() != null) {
	    // Workaround - clear possible focus from some view and explicitly request focus on the button.
	    getCurrentFocus().clearFocus(); // clear the current focus

	}

	// Request focus to the button
	if (findViewById(R.id.button1) != null) {
	    findViewById(R.id.button1).setFocusable(true);
	    findViewById(R.id.button1).invalidate();
	    findViewById(R.id.button1).requestFocus();
	    findViewById(R.id.button1).invalidate();
	}

    }

    private String getAllLabel() {
	return getString(R.string.GENERAL_ALL);
    }

    /**
     * Groups a label with either an AutoCompleteTextView editor or a Spinner, found by view id.
     * Whichever the row lacks stays null, and every method here checks for it.
     */
    private class InputRow {

	public TextView label;
	public AutoCompleteTextView editor;
	public Spinner spinner;

	public InputRow(int labelId, int editId) {
	    label = (TextView) findViewById(labelId);
	    View mutant = findViewById(editId);
	    if (mutant instanceof EditText) {
		// Every EditText these ids point to is cast to the project's AutoCompleteTextView, which
		// provides the suggestion cache and country filter.
		editor = (AutoCompleteTextView) mutant;
		editor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picking a suggestion closes the list and the keyboard and clears focus from the
			// picked row.
			editor.dismissDropDown();
			hideKeyboard();
			if (view != null) {
			    view.clearFocus();
			}
		    }
		});
		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (v != null) {
			    v.clearFocus();
			}
			// Any editor action is consumed and focus moves to the find button.
			refocusButton();
			return true;
		    }
		});

	    } else if (mutant instanceof Spinner) {
		spinner = (Spinner) mutant;
	    }
	    setRowVisibility(View.VISIBLE);
	}

	public boolean isShown() {
	    // True only when the label exists, is attached to a parent and is VISIBLE. A row without a
	    // label, or whose label has been detached, counts as not shown.
	    return label == null || label.getParent() != null ? label == null ? false : label.getVisibility() == View.VISIBLE : false;
	}

	public void setRowVisibility(int value) {
	    if (label != null) {
		label.setVisibility(value);
	    }
	    if (editor != null) {
		editor.setVisibility(value);
	    }
	    if (spinner != null) {
		spinner.setVisibility(value);
	    }
	}

	public void applyCacheId(int v) {
	    if (editor != null) {
		editor.setCacheId(v);
	    }
	}

	public void setCountryFilter(ItemTable cat) {
	    if (editor != null) {
		editor.setCountry(cat);
	    }
	}

	public void resetDropDown() {
	    if (editor != null && editor.getVisibility() == View.VISIBLE) {
		editor.refreshSuggestions();
	    }
	}

	@Override
	public String toString() {
	    // Spinner rows return "", so textLength is 0 for them and their text never counts as
	    // filled in.
	    return editor != null ? editor.getText().toString().trim() : "";
	}

	public void setLabelAndHint(String labelT, String hintT) {
	    if (label != null && labelT != null) {
		label.setText(labelT);
	    }
	    if (editor != null && hintT != null) {
		editor.setHint(hintT);
	    }
	    if (spinner != null && labelT != null) {
		spinner.setPrompt(labelT);
	    }
	}

	public void attachTo(ViewGroup container) {
	    if (label != null) {
		// Each view is removed from its current parent before being added, since a view cannot
		// have two parents. Adding them in order keeps the label above its editor or spinner.
		if (label.getParent() != null && label.getParent() instanceof ViewGroup) {
		    ((ViewGroup) label.getParent()).removeView(label);
		}
		container.addView(label);
	    }
	    if (editor != null) {
		if (editor.getParent() != null && editor.getParent() instanceof ViewGroup) {
		    ((ViewGroup) editor.getParent()).removeView(editor);
		}
		container.addView(editor);
	    }
	    if (spinner != null) {
		if (spinner.getParent() != null && spinner.getParent() instanceof ViewGroup) {
		    ((ViewGroup) spinner.getParent()).removeView(spinner);
		}
		container.addView(spinner);
	    }
	}

	public int textLength() {
	    return editor != null ? toString().length() : 0;
	}
    }
}
