/*
 * Turns a latitude data item and a longitude data item into one location row: a title, a summary
 * line, a connection hint, an error line and a SimpleGeoView that finds the position and resolves
 * its address. When SimpleGeoView reports a result through its callback, onAddressChanged records
 * the coordinates, address and priority, updates the summary and hint, and writes both formatted
 * numbers back through notifyChange into each item's ValueInputController. layoutHeaderViews binds
 * the child views and must run before handleClick, releaseLocationUpdateResources or any retry,
 * since those use geoView and summaryView without a null check. A network listener resolves the
 * address again once the app comes back online.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView.EnumGeoIconStatus;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView.EnumLocationPriority;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView.OnAddressChangedCallback;
import com.ralrerix.android.utils.Coordinates;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import com.ralrerix.android.websdk.R;

import java.text.ParsePosition;

/**
 * Widget for geo type prompt, such as latitude and longitude.
 */
public class DynamicValueGeoView extends DynamicValueItemView implements NetworkConnectivityReceiver.NetworkConnectivityListener, SimpleGeoView.OnLocatingStopListener {
    /** Quote character marking the link parts of the hint string */
    private static final char PLACE_HOLDER = '\"';
    /**
     * Joins latitude and longitude into one value for notifyChange, which splits on it again; its
     * first character also replaces the quote marks in the hint text.
     */
    private static final String COMBINATION_VALUE_SPILLTER = " ";

    /**
     * Child views are looked up once in layoutHeaderViews and cached; they stay null until that
     * first layout pass.
     */
    private TextView titleView = null;
    private TextView summaryView = null;
    private TextView connectionHintView = null;
    private TextView errorMessageView = null;
    private SimpleGeoView geoView = null;

    /**
     * Filled by setDataItem, which routes each item here or to longitudeDataItem based on its
     * GeographicCoordinate property.
     */
    private DynamicListDataItem latitudeDataItem = null;
    private DynamicListDataItem longitudeDataItem = null;

    // remember resolved address if internet is down
    private String currentAddress = null;
    /**
     * Set only by onAddressChanged; while it is null, neither a network change nor a retry
     * resolves anything.
     */
    private Coordinates currentCoordinates = null;
    // priority of the current location
    private EnumLocationPriority currentLocationPriority = EnumLocationPriority.LOCATION_PRIORITY_MIN;

    /**
     * Kept for the toast and for starting the settings screen.
     */
    private Activity activity = null;

    // Remembered visibility of the connection hint view
    private boolean isConnectionHintViewVisible = false;

    /**
     * Registers for connectivity changes as soon as the view exists, so
     * onNetworkConnectivityChanged can fire before any layout.
     */
    public DynamicValueGeoView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Register network connectivity change for handling no internet
        // connection
        MstrApplication.getInstance().registerNetworkConnectivityListener(this);
    }

    /** Release the location update's related resources */
    public void releaseLocationUpdateResources() {
        // geoView is assigned in layoutHeaderViews, so this needs a completed layout pass.
        geoView.releaseLocationUpdateResources();
    }

    /** Handle the click event of the view */
    public void handleClick() {
        // The geo view starts or toggles locating, and the summary then shows "Locating" only if
        // it still shows the default prompt.
        geoView.handleClick();

        String defaultMessage = getResources().getString(R.string.TAP_TO_LOCATE);
        String locating = getResources().getString(R.string.LOCATING);

        // Show "Locating" if there's no coordinate shown
        if (summaryView.getText() == null || defaultMessage.equals(String.valueOf(summaryView.getText()))) {
            // getText returns a CharSequence that may be styled, so it is turned into a String
            // before the equals check.
            summaryView.setText(locating);
        }
    }

    /**
     * Puts back the tap prompt only while the summary still reads exactly "Locating", so an
     * address or coordinate already shown is never overwritten; the status value is not consulted.
     */
    @Override
    public void onLocatingStop(EnumGeoIconStatus status) {
        // If locating stops, stop showing "locating"
        String defaultMessage = getResources().getString(R.string.TAP_TO_LOCATE);
        String locating = getResources().getString(R.string.LOCATING);

        // Show "tap to locate" if there's no coordinate shown
        if (summaryView.getText() != null && locating.equals(String.valueOf(summaryView.getText()))) {
            summaryView.setText(defaultMessage);
        }
    }

    @Override
    public void onNetworkConnectivityChanged(boolean isOnline) {
        // Going offline does nothing here; the hint is shown only by onAddressChanged receiving a
        // null address or by updateConnectionHintView.
        if (isOnline && currentCoordinates != null) {
            // Coordinates are known, so resolve the address again now that
            // the app is online.
            reTryAddressResolve();
            // Hide hint view
            setConnectionHintViewVisiblity(false);
        }
    }

    @Override
    public void setDataItem(DynamicListDataItem dynamicListDataItem) {
        // Only the first item passed in becomes the base data item that the parent class uses;
        // later items are stored only in the latitude or longitude fields.
        if (getDataItem() == null) {
            super.setDataItem(dynamicListDataItem);
        }

        // A property value of "1" marks the longitude item; a missing property or any other
        // integer, for example "0", makes the item the latitude. A value that is not an integer
        // makes parseInt throw NumberFormatException.
        if (dynamicListDataItem.getPromptPropertyValue("GeographicCoordinate") != null
                && Integer.parseInt(dynamicListDataItem.getPromptPropertyValue("GeographicCoordinate")) == 1) {
            longitudeDataItem = dynamicListDataItem;
        } else {
            latitudeDataItem = dynamicListDataItem;
        }
    }

    @Override
    protected int getHeaderLayoutResource() {
        return R.layout.dynamic_list_value_geo;
    }

    @Override
    protected void layoutHeaderViews() {

        // Each lookup runs only while the field is still null, so the view found on the first
        // layout is reused on every later pass.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.dynamic_list_item_name);
        }
        if (titleView != null) {
            titleView.setText(getResources().getString(R.string.LOCATION));
        }

        String summary = currentAddress;

        if (summaryView == null) {
            summaryView = (TextView) findViewById(R.id.dynamic_list_item_summary);
        }
        if (summaryView != null) {
            // Until onAddressChanged supplies an address, the summary shows the tap-to-locate
            // prompt.
            if (isEmpty(summary)) {
                summaryView.setText(getResources().getString(R.string.TAP_TO_LOCATE));
            } else {
                updateSummaryView(currentAddress, currentLocationPriority);
            }
        }

        if (connectionHintView == null) {
            connectionHintView = (TextView) findViewById(R.id.dynamic_list_geo_no_internet_connection_view);
        }
        if (connectionHintView != null) {

            // The hint resource marks parts of its text with quote characters; the branch that
            // runs replaces each quote with a space and shows the result as plain text.
            String resolveAddressHint = getResources().getString(R.string.ERR_RESOLVE_ADDRESS);
            boolean canSpan = false;

            if (canSpan) {
                int firstPlaceHolder = resolveAddressHint.indexOf(PLACE_HOLDER);
                int secondPlaceHolder = resolveAddressHint.indexOf(PLACE_HOLDER, firstPlaceHolder + 1);
                final int settingIndexStart = firstPlaceHolder + 1;
                final int settingIndexEnd = secondPlaceHolder;

                int thirdPlaceHolder = resolveAddressHint.indexOf(PLACE_HOLDER, secondPlaceHolder + 1);
                int fourthPlaceHolder = resolveAddressHint.indexOf(PLACE_HOLDER, thirdPlaceHolder + 1);
                final int reTryIndexStart = thirdPlaceHolder + 1;
                final int reTryIndexEnd = fourthPlaceHolder;

                // Replace place holder first
                resolveAddressHint = resolveAddressHint.replace(PLACE_HOLDER, COMBINATION_VALUE_SPILLTER.charAt(0));

                // Span the connection hint string
                Spannable resolveAddressHintSpan = Spannable.Factory.getInstance().newSpannable(resolveAddressHint);

                // Span for the network setting link
                boolean isSettingSpanIndexValid = settingIndexStart >= 0 && settingIndexEnd > settingIndexStart && settingIndexEnd <= resolveAddressHint.length();
                if (isSettingSpanIndexValid) {
                    resolveAddressHintSpan.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            updateConnectionHintView();
                            startNetworkSettingActivity();
                        }
                    }, settingIndexStart, settingIndexEnd, 0);
                }

                // Span for the retry link
                boolean isReTrySpanIndexValid = reTryIndexStart >= 0 && reTryIndexEnd > reTryIndexStart && reTryIndexEnd <= resolveAddressHint.length();
                if (isReTrySpanIndexValid) {
                    resolveAddressHintSpan.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            updateConnectionHintView();
                            if (MstrApplication.getInstance().isAppOnline()) {
                                reTryAddressResolve();
                            } else {
                                // If app connection is lost, show a toast
                                Toast.makeText(activity, getResources().getString(R.string.ERR_NO_NETWORK), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, reTryIndexStart, reTryIndexEnd, 0);
                }

                // Set the span string
                connectionHintView.setText(resolveAddressHintSpan, BufferType.SPANNABLE);
            } else {
                // Replace place holder first
                resolveAddressHint = resolveAddressHint.replace(PLACE_HOLDER, COMBINATION_VALUE_SPILLTER.charAt(0));
                connectionHintView.setText(resolveAddressHint);
            }

            // Enable the links in TextView
            connectionHintView.setMovementMethod(LinkMovementMethod.getInstance());

            // Keeps the hint text from taking focus away from the row.
            connectionHintView.setFocusable(false);

            // Reapplies the remembered visibility, because the hint view may have been bound after
            // an earlier visibility change was requested.
            setConnectionHintViewVisiblity(isConnectionHintViewVisible);
        }

        // Latitude's error wins; see getErrorMessageString.
        String errorMessage = getErrorMessageString();

        if (errorMessageView == null) {
            errorMessageView = (TextView) findViewById(R.id.dynamic_list_item_error_message);
        }
        if (errorMessageView != null) {
            if (isEmpty(errorMessage)) {
                errorMessageView.setVisibility(View.GONE);
            } else {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(errorMessage);
            }
        }

        if (geoView == null) {
            geoView = (SimpleGeoView) findViewById(R.id.geo_icon_view);
        }
        if (geoView != null) {
            // Routes every address result from the geo view to the private onAddressChanged of
            // this instance.
            geoView.setOnAddressChangedCallback(new OnAddressChangedCallback() {

                @Override
                public void onAddressChanged(double latitude, double longitude, String address, EnumLocationPriority priority) {
                    DynamicValueGeoView.this.onAddressChanged(latitude, longitude, address, priority);
                }
            });
            // When both items already hold a value, the address for those coordinates is resolved
            // without locating the device. It uses LOCATION_PRIORITY_LOW, so the resulting summary
            // is drawn slanted.
            if (getLatitudeItemValue() != null && getLongitudeItemValue() != null) {
                geoView.resolveAddressAtLocation(getLatitudeItemValue(), getLongitudeItemValue(), EnumLocationPriority.LOCATION_PRIORITY_LOW);
            }

            geoView.setOnLocatingStopListener(this);
        }
    }

    @Override
    protected void notifyChange(String coordiantes) {
        // A null value is ignored completely: no controller is updated and the listener is not
        // called.
        if (coordiantes != null) {
            // Example: "12.5 -3.25" splits into "12.5" for latitude and "-3.25" for longitude.
            // Each controller's value is set before the listener fires, so the listener sees both
            // new values.
            String[] dataArray = coordiantes.split(COMBINATION_VALUE_SPILLTER);

            if (latitudeDataItem != null) {
                ValueInputController latitudeController = (ValueInputController) latitudeDataItem.getChildDataController();
                latitudeController.setValue(dataArray[0]);
            }
            if (longitudeDataItem != null) {
                ValueInputController longitudeController = (ValueInputController) longitudeDataItem.getChildDataController();
                longitudeController.setValue(dataArray[1]);
            }

            if (mOnValueChangeListener != null) {
                // The listener gets null instead of a value; it has to read the new values from
                // the controllers.
                mOnValueChangeListener.onValueChanged(null);
            }
        }
    }

    @Override
    protected String getErrorMessageString() {
        String errorMessage = null;

        // An item's error is consulted only after its answer has been checked, so an unchecked
        // item never contributes a message.
        if (latitudeDataItem != null && latitudeDataItem.hasCheckedAnswer()) {
            errorMessage = latitudeDataItem.getErrorMessage(getContext());
        }

        // The longitude item is asked only when latitude produced no message, so at most one error
        // is shown.
        if (errorMessage == null && longitudeDataItem != null && longitudeDataItem.hasCheckedAnswer()) {
            errorMessage = longitudeDataItem.getErrorMessage(getContext());
        }

        return errorMessage;
    }

    /*************************************************************************
     ** Private Methods
     ************************************************************************/

    /** Update the location coordiantes and address */
    private void onAddressChanged(double latitude, double longitude, String address, EnumLocationPriority locationPriority) {

        // Every result replaces the stored priority, coordinates and address together, and these
        // are what a later retry or relayout uses.
        currentLocationPriority = locationPriority;
        currentCoordinates = new Coordinates();
        currentCoordinates.setLatitude(latitude);
        currentCoordinates.setLongitude(longitude);

        // Without a resolved address, the summary falls back to the formatted coordinates, for
        // example "12.5, -3.25".
        currentAddress = address != null ? address : getLocalizedAddressString(latitude, longitude);
        updateSummaryView(currentAddress, currentLocationPriority);

        // Only show connection hint if address is null
        setConnectionHintViewVisiblity(address == null);

        // Answer is formatted to the display pattern
        ValuePromptBase valuePromptBase = latitudeDataItem != null ? (ValuePromptBase) latitudeDataItem : (ValuePromptBase) longitudeDataItem;

        // Both numbers use the latitude item's display pattern when it exists. If both items are
        // null, "" is passed, and notifyChange then skips both controllers and only calls the
        // listener.
        notifyChange(valuePromptBase == null ? ""
                : valuePromptBase.formatToDisplayPattern(latitude) + COMBINATION_VALUE_SPILLTER
                + valuePromptBase.formatToDisplayPattern(longitude));
    }

    /**
     * Both coordinates are formatted with one prompt's display pattern and joined by a comma and a
     * space; with no data items at all the result is an empty string.
     */
    private String getLocalizedAddressString(double latitude, double longitude) {
        ValuePromptBase valuePromptBase = latitudeDataItem != null ? (ValuePromptBase) latitudeDataItem : (ValuePromptBase) longitudeDataItem;

        if (valuePromptBase == null) {
            return "";
        }

        return valuePromptBase.formatToDisplayPattern(latitude) + ", " + valuePromptBase.formatToDisplayPattern(longitude);
    }

    /** Return true if text is empty */
    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Try resolve the location to get address again */
    private void reTryAddressResolve() {
        // Reuses the stored priority, so a retried result keeps the slanted or upright summary
        // style it had before.
        if (currentCoordinates != null) {
            geoView.resolveAddressAtLocation(currentCoordinates.getLatitude(), currentCoordinates.getLongitude(), currentLocationPriority);
        }
    }

    /*** Move to system network setting activity */
    private void startNetworkSettingActivity() {
        // Opens the system Wi-Fi settings screen through IntentHelper.checkAndStartActivity.
        Intent intentSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
        IntentHelper.checkAndStartActivity(activity, intentSetting);
    }

    /** Set connection hint view is visible or not */
    private void setConnectionHintViewVisiblity(boolean isVisible) {
        // Before the hint view is bound, this call changes neither the view nor the remembered
        // flag.
        if (connectionHintView != null) {
            isConnectionHintViewVisible = isVisible;

            if (isVisible) {
                connectionHintView.setVisibility(View.VISIBLE);
            } else {
                connectionHintView.setVisibility(View.GONE);
            }
        }
    }

    /** Update the connection hint text view visible */
    private void updateConnectionHintView() {
        if (connectionHintView != null) {
            // Shows the hint while the app is offline and hides it once the app is online.
            boolean isAppOnline = MstrApplication.getInstance().isAppOnline();

            setConnectionHintViewVisiblity(!isAppOnline);
        }
    }

    /** Update the summary view to show address */
    private void updateSummaryView(String summary, EnumLocationPriority locationPriority) {
        // A null summary leaves whatever text is already shown.
        if (summaryView != null && summary != null) {
            summaryView.setVisibility(View.VISIBLE);
            // Only LOCATION_PRIORITY_HIGH draws the address upright; every other priority,
            // including null, skews the text by -0.25 so it looks slanted. The skew is set on the
            // paint, so it persists until the next call changes it.
            if (locationPriority != null && locationPriority.equals(EnumLocationPriority.LOCATION_PRIORITY_HIGH)) {
                summaryView.getPaint().setTextSkewX(0);
            } else {
                summaryView.getPaint().setTextSkewX(-0.25f);
            }
            summaryView.setText(summary);
        }
    }

    /** Get the latitude item's value */
    private Double getLatitudeItemValue() {
        // Returns null when there is no latitude item or its text is empty, and NaN when the text
        // does not parse completely. Example: "12.5x" parses as 12.5 but stops at index 4 rather
        // than 5, so the result is NaN.
        if (latitudeDataItem != null) {
            String itemValue = ((ValuePrompt) latitudeDataItem).getValueInputController().getValue();
            if (!isEmpty(itemValue)) {
                ParsePosition position = new ParsePosition(0);
                Number number = ((ValuePromptBase) latitudeDataItem).parseNumber(itemValue, position, false);
                if (number != null && position.getIndex() == itemValue.length()) {
                    return number.doubleValue();
                } else {
                    return Double.NaN;
                }
            }
        }

        return null;
    }

    /** Get the longitude item's value */
    private Double getLongitudeItemValue() {
        // Same rules as getLatitudeItemValue, applied to the longitude item.
        if (longitudeDataItem != null) {
            String itemValue = ((ValuePrompt) longitudeDataItem).getValueInputController().getValue();
            if (!isEmpty(itemValue)) {
                ParsePosition position = new ParsePosition(0);
                Number number = ((ValuePromptBase) longitudeDataItem).parseNumber(itemValue, position, false);
                if (number != null && position.getIndex() == itemValue.length()) {
                    return number.doubleValue();
                } else {
                    return Double.NaN;
                }
            }
        }

        return null;
    }
}
