/*
 * Lets the user pick a city and a company, saves both to preferences and moves on to
 * authentication. onCreate always sends an app-config request, which can lead to an
 * employment-settings request that stores a driver-registration flag. It then either finishes for
 * the exit action, forwards to AuthActivity when a company is saved and the intent is not a
 * change-company one, or shows the picker. Cities load on every start. After they arrive, a known
 * or next location drives a companies lookup that also selects the city, while picking a city by
 * hand stops location tracking. Each request field holds the latest request, and its listener is
 * detached before replacement and in onStop so stale responses leave the UI alone.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.cynorio.R;
import com.cynorio.http.request.AppConfigRequest;
import com.cynorio.http.request.CitiesRequest;
import com.cynorio.http.request.CompaniesRequest;
import com.cynorio.http.request.EmploymentRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.AppConfig;
import com.cynorio.json.City;
import com.cynorio.json.CompaniesBatch;
import com.cynorio.json.Company;
import com.cynorio.json.CompanyInfo;
import com.cynorio.json.EmploymentSettings;
import com.cynorio.location.LocationManager;
import com.cynorio.socket.SocketEvents;
import com.cynorio.ui.adapter.CityAdapter;
import com.cynorio.ui.adapter.CompanyAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public class LaunchActivity extends BaseActivity implements LocationManager.LocationChangeListener {

    /**
     * Intents with this action make onCreate finish at once; exit() sends it with CLEAR_TOP to end
     * activities stacked above this one.
     */
    public static final String ACTION_EXIT = "action_exit";
    /**
     * This action skips the saved-company shortcut in onCreate, so the picker is shown even when a
     * company is already stored.
     */
    private static final String ACTION_CHANGE_COMPANY = "action_change_company";
    private AppConfigRequest appConfigRequest;
    private CompanyAdapter companyAdapter;
    private CityAdapter cityAdapter;
    private Spinner citySpinner;
    private Spinner companySpinner;
    private View companyLayout;
    private CitiesRequest citiesRequest;
    private CompaniesRequest companiesRequest;
    private View errorLayout;
    private View contentLayout;
    /**
     * Holds the last driver-registration value written to preferences: false after any config or
     * employment failure, true only when employment settings list at least one company.
     */
    private boolean registrationFlag;
    /**
     * Company info from the last employment-settings response, or null when the response was null.
     */
    private CompanyInfo[] companyInfos;

    public static void start(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(ACTION_CHANGE_COMPANY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void exit(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(ACTION_EXIT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // citySpinner is set only by initLayout, so after the early returns in onCreate (exit or
        // forward to auth) no cities are requested.
        if (citySpinner != null) {
            requestCities();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config request is sent before the action checks, so it goes out even when the
        // activity finishes or forwards straight away.
        requestAppConfig();
        if (ACTION_EXIT.equals(getIntent().getAction())) {
            finish();
            return;
        }
        // Returning here skips setContentView, so every view field stays null; onStart and its
        // null check depend on that.
        if (app.getPreferences().getCompany() != null && !ACTION_CHANGE_COMPANY.equals(getIntent().getAction())) {
            AuthActivity.start(this);
            return;
        }
        setContentView(R.layout.activity_launch);
        initLayout();
        // Content stays hidden until the cities request answers or fails.
        showContent(false);
    }

    private void initLayout() {
        contentLayout = findViewById(R.id.launch_layout_content);

        View cityLayout = findViewById(R.id.launch_layout_city);

        citySpinner = findViewById(R.id.launch_spinner_city);
        cityAdapter = new CityAdapter(this);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a positive item id loads companies; any other id hides the company row.
                // Removing the location listener first keeps a later location fix from overriding
                // the manual choice. setSelection calls that change the selection also end up
                // here.
                if (id > 0) {
                    app.getLocationManager().removeLocationChangeListener(LaunchActivity.this);
                    requestCompanies(id);
                } else {
                    companyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        companyLayout = findViewById(R.id.launch_layout_company);

        companySpinner = findViewById(R.id.launch_spinner_company);
        companyAdapter = new CompanyAdapter(this);
        companySpinner.setAdapter(companyAdapter);
        companyLayout.setVisibility(View.GONE);

        Button saveButton = findViewById(R.id.launch_button_save);
        saveButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Saving needs both a city and a company with nonzero ids; otherwise a toast asks
                // for the missing one and nothing is stored.
                City city = (City) citySpinner.getSelectedItem();
                if (city != null && city.id != 0) {
                    Company company = (Company) companySpinner.getSelectedItem();
                    if (company != null && company.id != 0) {
                        app.getPreferences().setCompany(company);
                        app.getPreferences().setCity(city);
                        // The stored version is reset to 0 each time a company is saved.
                        app.getPreferences().setVersion(0);
                        AuthActivity.start(LaunchActivity.this);
                    } else {
                        Utils.makeToast(app, getString(R.string.select_company));
                    }
                } else {
                    Utils.makeToast(app, getString(R.string.select_city));
                }
            }
        });

        errorLayout = findViewById(R.id.launch_layout_error);
        errorLayout.setVisibility(View.GONE);

        Button retryButton = findViewById(R.id.launch_button_retry);
        retryButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                requestCities();
            }
        });

        // Ten taps on the city layout toggle dev mode
        cityLayout.setOnClickListener(new View.OnClickListener() {
            int clickCount;
            @Override
            public void onClick(View v) {
                // The counter belongs to this listener instance and goes back to 0 on the tenth
                // tap, so every further ten taps flips dev mode again.
                clickCount++;
                if (clickCount == 10) {
                    clickCount = 0;
                    boolean devMode = !app.getPreferences().isDevMode();
                    app.getPreferences().setDevMode(devMode);
                    Utils.makeToast(app, String.format("Dev mode: %b", devMode));
                }
            }
        });
    }

    /**
     * Hides content while loading. Detaching the old listener means only the newest request can
     * update the spinners. A null response or exception shows the error layout, whose retry button
     * reloads cities, not companies.
     */
    private void requestCompanies(long cityId) {
        showContent(false);
        if (companiesRequest != null) {
            companiesRequest.setOnResponseListener(null);
        }
        companiesRequest = new CompaniesRequest(app, cityId);
        companiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CompaniesBatch>() {
            @Override
            public void onResponse(CompaniesBatch response) {
                if (response != null) {
                    showContent(true);
                    companyAdapter.setData(response.companies);
                    companyLayout.setVisibility(View.VISIBLE);
                    // With exactly one company, position 1 is selected, matching the single-city
                    // case in requestCities.
                    if (response.companies.length == 1) {
                        companySpinner.setSelection(1);
                    }
                } else {
                    showError();
                }
            }

            @Override
            public void onException(Exception e) {
                showError();
            }
        });
        app.getRequestManager().execute(companiesRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The requests are not cancelled here; only their results are dropped. onStart requests
        // cities again, which registers location updates again.
        if (companiesRequest != null) {
            companiesRequest.setOnResponseListener(null);
        }
        if (citiesRequest != null) {
            citiesRequest.setOnResponseListener(null);
        }
        app.getLocationManager().removeLocationChangeListener(this);
    }

    @Override
    public void showConnecting(boolean connecting) {
        showProgressLayout(connecting, R.string.connecting);
    }

    /**
     * Clears the city adapter's pending state by replacing the request. On success, content is
     * shown at once only when no stored location exists; otherwise the location-based companies
     * request shows it when it answers.
     */
    private void requestCities() {
        showContent(false);
        if (citiesRequest != null) {
            citiesRequest.setOnResponseListener(null);
        }
        citiesRequest = new CitiesRequest(app);
        citiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<City[]>() {
            @Override
            public void onResponse(City[] response) {
                if (response != null) {
                    cityAdapter.setData(response);
                    if (response.length == 1) {
                        citySpinner.setSelection(1);
                    }
                    // True means onLocationChanged already ran with a stored fix, and that lookup
                    // calls showContent(true) on both response and exception.
                    if (!requestLocation()) {
                        showContent(true);
                    }
                } else {
                    showError();
                }
            }

            @Override
            public void onException(Exception e) {
                showError();
            }
        });
        app.getRequestManager().execute(citiesRequest);
    }

    private void showContent(boolean visible) {
        contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError() {
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A last GPS fix is preferred over a network fix. With neither, the activity listens for
     * updates and returns false.
     */
    private boolean requestLocation() {
        Location location;
        location = app.getLocationManager().getLastGpsLocation();
        if (location != null) {
            onLocationChanged(location);
            return true;
        }
        location = app.getLocationManager().getLastNetworkLocation();
        if (location != null) {
            onLocationChanged(location);
            return true;
        }
        app.getLocationManager().addLocationChangeListener(this);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        requestCompanies(location);
        // The listener is removed after the first fix, so each registration triggers at most one
        // location-based lookup.
        app.getLocationManager().removeLocationChangeListener(this);
    }

    /**
     * Unlike the city-based lookup, this one never shows the error layout: an exception, null
     * response or empty list only reveals the content so the user can choose by hand. If the
     * returned city is not in the adapter, the list is replaced by that one city. For example,
     * cities [A, B] and response city C give position -1, and the spinner then holds only C,
     * selected at position 1.
     */
    private void requestCompanies(Location location) {
        if (companiesRequest != null) {
            companiesRequest.setOnResponseListener(null);
        }
        companiesRequest = new CompaniesRequest(app, location);
        companiesRequest.setOnResponseListener(new HttpRequest.OnResponseListener<CompaniesBatch>() {
            @Override
            public void onResponse(CompaniesBatch response) {
                showContent(true);
                if (response != null && response.companies.length != 0) {
                    companyAdapter.setData(response.companies);
                    if (response.companies.length == 1) {
                        companySpinner.setSelection(1);
                    }
                    int position = cityAdapter.getPosition(response.city);
                    if (position == -1) {
                        cityAdapter.setData(new City[]{response.city});
                        citySpinner.setSelection(1);
                    } else {
                        citySpinner.setSelection(position);
                    }
                    companyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onException(Exception e) {
                showContent(true);
            }
        });
        app.getRequestManager().execute(companiesRequest);
    }

    /**
     * Any auth event opens MainActivity, whatever the picker is showing.
     */
    public void onEventMainThread(SocketEvents.AuthEvent event) {
        MainActivity.start(this);
    }

    private void requestAppConfig() {
        if(appConfigRequest != null) {
            appConfigRequest.setOnResponseListener(null);
        }
        appConfigRequest = new AppConfigRequest(app);
        appConfigRequest.setOnResponseListener(new HttpRequest.OnResponseListener<AppConfig>() {
            @Override
            public void onResponse(AppConfig response) {
                // Apart from being non-null, the config body is unused. The ask-employments
                // preference is cleared before the follow-up request, so employment settings are
                // fetched once until that preference is set again.
                if(response != null && app.getPreferences().askEmployments()) {
                    app.getPreferences().setAskForEmployments(false);
                    requestEmploymentSettings();
                }
            }

            @Override
            public void onException(Exception e) {
                registrationFlag = false;
                app.getPreferences().setDriverRegistration(registrationFlag);
            }
        });
        app.getRequestManager().execute(appConfigRequest);
    }

    private void requestEmploymentSettings() {
        // The request lives only in a local variable, so unlike the others its listener is not
        // detached in onStop or by a newer request.
        EmploymentRequest request = new EmploymentRequest(app);
        request.setOnResponseListener(new HttpRequest.OnResponseListener<EmploymentSettings>() {
            @Override
            public void onResponse(EmploymentSettings response) {
                companyInfos = response != null ? response.companyInfo : null;
                // For example, a response with two company infos stores true, while an empty
                // array, a null array or a null response store false.
                registrationFlag = companyInfos != null && companyInfos.length > 0;
                app.getPreferences().setDriverRegistration(registrationFlag);
            }

            @Override
            public void onException(Exception e) {
                registrationFlag = false;
                app.getPreferences().setDriverRegistration(registrationFlag);
            }
        });
        app.getRequestManager().execute(request);
    }
}
