/*
 * Robolectric tests of LaunchActivity, the screen where a city and then a company are picked from
 * server data before the app moves on to AuthActivity or MainActivity. Each test builds the
 * activity through launch, which also keeps its two spinners. It then expects visibility, spinner
 * contents or preferences to reach given states through waitFor. Server answers come from the web
 * server held by AppTestCase, which serve replaces with one given a JSON document. Location comes
 * from Robolectric's shadow LocationManager, and intents the activity starts are read from the
 * shadow application's queue.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Spinner;

import com.cynorio.AppTestCase;
import com.cynorio.R;
import com.cynorio.json.Company;
import com.cynorio.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.WebServer;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LaunchActivityTest extends AppTestCase {

    /**
     * The activity of the latest launch; each launch replaces it and both spinners.
     */
    private LaunchActivity a;
    private Spinner cities, companies;

    /**
     * Builds the activity with the given intent (null for a plain start) through Robolectric's
     * full setup lifecycle. The spinners are looked up right away, so they stay null when the
     * activity finishes before setting its layout, which the saved-company test relies on.
     */
    private void launch(Intent intent) {
        a = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        cities = a.findViewById(R.id.launch_spinner_city);
        companies = a.findViewById(R.id.launch_spinner_company);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A count of ten gives ten separate taps, which the dev-mode test counts on.
     */
    private void click(int id, int times) {
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
    }

    /**
     * Stops the current server and writes the JSON as UTF-8 to a temporary file removed when the
     * JVM exits. It then starts a new WebServer on port 47080 with that file. The field is
     * replaced, so the tests' later stop and start calls act on the new server.
     */
    private void serve(String json) throws Exception {
        web.stop();
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        web = new WebServer(47080, file);
        web.start();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each check takes one
     * intent off the queue, and intents for other activities queued ahead of the wanted one are
     * dropped.
     */
    private void started(Class<?> type) throws Exception {
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(type.getName());
        });
    }

    /**
     * A fix with the given provider and coordinates, stamped with the current time.
     */
    private static Location at(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void citiesLoadAndChoosingACityLoadsItsCompanies() throws Exception {
        // Four entries means the prompt at position 0 plus what the default server data gives, and
        // the content layout shows once loading ends.
        launch(null);
        waitFor(() -> cities.getCount() == 4 && shown(R.id.launch_layout_content));
        assertEquals("Select a city", cities.getItemAtPosition(0).toString());
        assertEquals(0, cities.getSelectedItemPosition());
        // The company layout stays hidden while the prompt is selected; picking city 1 shows it
        // with three entries and the prompt still selected.
        assertFalse(shown(R.id.launch_layout_company));
        cities.setSelection(1);
        waitFor(() -> companies.getCount() == 3 && shown(R.id.launch_layout_company));
        assertEquals(0, companies.getSelectedItemPosition());
        // For city 2 only two entries come back and the selection lands on company 201 by itself;
        // going back to the prompt hides the company row again.
        cities.setSelection(2);
        waitFor(() -> companies.getCount() == 2 && companies.getSelectedItemId() == 201);
        cities.setSelection(0);
        waitFor(() -> !shown(R.id.launch_layout_company));

        // With a single city holding a single company, a fresh launch selects both without any
        // user choice.
        serve("{\"cities\":[{\"id\":2,\"name\":\"Hamburg\",\"companies\":[{\"id\":201,\"name\":\"Hafen Taxi\"}]}]}");
        launch(null);
        waitFor(() -> cities.getSelectedItemId() == 2 && companies.getSelectedItemId() == 201);
    }

    @Test
    public void knownLocationSelectsTheNearestCity() throws Exception {
        // Last known fixes for both providers: the GPS one at 48.1, 11.6 and the network one at
        // 53.5, 10.0.
        ShadowLocationManager lm = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setLastKnownLocation(GPS_PROVIDER, at(GPS_PROVIDER, 48.1, 11.6));
        lm.setLastKnownLocation(NETWORK_PROVIDER, at(NETWORK_PROVIDER, 53.5, 10.0));
        launch(null);
        // City 3 is chosen, so the GPS fix wins while both exist.
        waitFor(() -> cities.getSelectedItemId() == 3 && companies.getCount() == 3 && shown(R.id.launch_layout_company));
        // Without the GPS fix the network fix picks city 2, whose lone company 201 is preselected.
        lm.setLastKnownLocation(GPS_PROVIDER, null);
        launch(null);
        waitFor(() -> cities.getSelectedItemId() == 2 && companies.getSelectedItemId() == 201);
        // With no fix at all the prompt stays selected until a new GPS update arrives, which then
        // selects city 1.
        lm.setLastKnownLocation(NETWORK_PROVIDER, null);
        launch(null);
        waitFor(() -> cities.getCount() == 4 && shown(R.id.launch_layout_content));
        assertEquals(0, cities.getSelectedItemPosition());
        lm.simulateLocation(at(GPS_PROVIDER, 52.5, 13.4));
        waitFor(() -> cities.getSelectedItemId() == 1 && companies.getCount() == 3);
    }

    @Test
    public void saveStoresCompanyAndCityOrToastsWhatIsMissing() throws Exception {
        Preferences prefs = app.getPreferences();
        // Version 5 is set so the save can be seen resetting it to 0.
        prefs.setVersion(5);
        launch(null);
        waitFor(() -> cities.getCount() == 4);
        // Saving with nothing chosen only toasts. With a city but the company prompt it toasts
        // again, nothing is stored, the version stays and no activity starts.
        click(R.id.launch_button_save, 1);
        assertEquals("Select a city", ShadowToast.getTextOfLatestToast());
        cities.setSelection(1);
        waitFor(() -> companies.getCount() == 3);
        click(R.id.launch_button_save, 1);
        assertEquals("Select a company", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getCompany());
        assertNull(prefs.getCity());
        assertEquals(5, prefs.getVersion());
        // The queue is empty here, so the later started check can only be met by the successful
        // save.
        assertNull(shadowOf(app).getNextStartedActivity());
        cities.setSelection(2);
        // City 2 preselects company 201, so a save now stores both, resets the version and opens
        // AuthActivity.
        waitFor(() -> companies.getSelectedItemId() == 201);
        click(R.id.launch_button_save, 1);
        assertEquals("Hafen Taxi", prefs.getCompany().name);
        assertEquals("Hamburg", prefs.getCity().name);
        assertEquals(0, prefs.getVersion());
        started(AuthActivity.class);
    }

    @Test
    public void unreachableServerShowsErrorAndRetryLoadsAgain() throws Exception {
        // With the server stopped the first load ends in the error layout instead of the content.
        web.stop();
        launch(null);
        waitFor(() -> shown(R.id.launch_layout_error) && !shown(R.id.launch_layout_content));
        web.start();
        // Retry after the server is back loads the cities again and hides the error.
        click(R.id.launch_button_retry, 1);
        waitFor(() -> cities.getCount() == 4 && shown(R.id.launch_layout_content) && !shown(R.id.launch_layout_error));
        web.stop();
        // Choosing a city with the server gone fails the company request and brings the error
        // layout back.
        cities.setSelection(1);
        waitFor(() -> shown(R.id.launch_layout_error) && !shown(R.id.launch_layout_content));
    }

    @Test
    public void employmentSettingsAskedAfterConfigOnceUntilRestoreFlag() throws Exception {
        Preferences prefs = app.getPreferences();
        // A first launch turns driver registration on.
        launch(null);
        waitFor(prefs::isDriverRegistrationActive);
        // Once turned off, a relaunch leaves it off, as the assertion after loading companies
        // shows.
        prefs.setDriverRegistration(false);
        launch(null);
        waitFor(() -> cities.getCount() == 4);
        cities.setSelection(1);
        // companies come after any employment answer: none was asked
        waitFor(() -> companies.getCount() == 3);
        assertFalse(prefs.isDriverRegistrationActive());
        // restoreFlagOnExit makes the next launch turn registration on again.
        app.restoreFlagOnExit();
        launch(null);
        waitFor(prefs::isDriverRegistrationActive);

        // A response with appConfig and no cities leaves registration off and sets askEmployments.
        serve("{\"cities\":[],\"appConfig\":1}");
        app.restoreFlagOnExit();
        launch(null);
        waitFor(() -> !prefs.isDriverRegistrationActive());
        assertTrue(prefs.askEmployments());
        // An empty companyInfo list, an empty object and a bare number as employmentSettings each
        // leave registration off, although it was set on before each launch.
        for (String settings : new String[]{"{\"companyInfo\":[]}", "{}", "1"}) {
            prefs.setDriverRegistration(true);
            app.restoreFlagOnExit();
            serve("{\"cities\":[],\"employmentSettings\":" + settings + "}");
            launch(null);
            waitFor(() -> !prefs.isDriverRegistrationActive());
        }
    }

    @Test
    public void tenTapsOnTheCityLayoutToggleDevMode() throws Exception {
        launch(null);
        // Nine taps change nothing and show no toast at all; the tenth turns dev mode on with a
        // toast, and ten more turn it off.
        click(R.id.launch_layout_city, 9);
        assertFalse(app.getPreferences().isDevMode());
        assertNull(ShadowToast.getTextOfLatestToast());
        click(R.id.launch_layout_city, 1);
        assertTrue(app.getPreferences().isDevMode());
        assertEquals("Dev mode: true", ShadowToast.getTextOfLatestToast());
        click(R.id.launch_layout_city, 10);
        assertFalse(app.getPreferences().isDevMode());
        assertEquals("Dev mode: false", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCompanyGoesToAuthUnlessStartedToChangeAndExitCloses() throws Exception {
        // Only the id is set; with a saved company the activity goes straight to AuthActivity
        // without inflating its layout.
        Company company = new Company();
        company.id = 201;
        app.getPreferences().setCompany(company);
        launch(null);
        started(AuthActivity.class);
        assertNull(cities);
        waitFor(app.getPreferences()::isDriverRegistrationActive);
        // start queues an intent that, once launched, shows the city screen despite the saved
        // company; the intent from exit makes the activity finish at once without a layout.
        LaunchActivity.start(app);
        launch(shadowOf(app).getNextStartedActivity());
        waitFor(() -> cities.getCount() == 4);
        LaunchActivity.exit(app);
        launch(shadowOf(app).getNextStartedActivity());
        assertTrue(a.isFinishing());
        assertNull(cities);
    }

    @Test
    public void signInAnswerOpensMainActivity() throws Exception {
        // After signIn the open launch screen starts MainActivity.
        launch(null);
        signIn();
        started(MainActivity.class);
    }
}
