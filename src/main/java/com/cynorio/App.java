/*
 * Builds the application-wide components once, when the process starts, and hands them to other
 * code through getters on this Application object. onCreate sets network properties, initializes
 * ActiveAndroid, then runs the create methods in a fixed order, ending with EventLogger. Each
 * field is set only by its create method. Order matters where one component reads another: the
 * taximeter takes the location manager, so the location manager must exist first.
 */
package com.cynorio;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.cynorio.driver.DriversStatesManager;
import com.cynorio.filter.OrderAcceptManager;
import com.cynorio.http.RequestManager;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationSender;
import com.cynorio.news.NewsletterManager;
import com.cynorio.news.PCTasksNotificationManager;
import com.cynorio.notification.SoundManager;
import com.cynorio.preferences.Preferences;
import com.cynorio.reminder.OrderReminder;
import com.cynorio.socket.Client;
import com.cynorio.socket.SocketFrameDecoder;
import com.cynorio.socket.SocketHandler;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.utils.EventLogger;

import de.greenrobot.event.EventBus;

public class App extends Application {
    private Client client;
    private Preferences preferences;
    private LocationManager locationManager;
    private Taximeter taximeter;
    private EventBus eventBus;
    private OrderReminder orderReminder;
    private RequestManager requestManager;
    private NewsletterManager newsletterManager;
    private PCTasksNotificationManager pcTasksNotificationManager;
    private SoundManager soundManager;
    private DriversStatesManager driversStatesManager;
    private ActivityLifecycleObserver activityLifecycleObserver;
    private OrderAcceptManager orderAcceptManager;

    public ActivityLifecycleObserver getActivityLifecycleObserver() {
        return activityLifecycleObserver;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These standard java.net properties are set before the socket client is built, so sockets
        // and address lookups made later in this process favor IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");

        // The ActiveAndroid ORM is set up before any component constructor runs.
        ActiveAndroid.initialize(this);

        createPrefecences();
        createEventBus();
        createSocketClient();
        createLocationManager();
        // Must run after createLocationManager, because createTaximeter reads
        // getLocationManager(), which would still return null before that step.
        createTaximeter();
        createOrderReminder();
        createSoundManager();
        createNewsletterManager();
        createPCTasksNotificationManager();
        createRequestManager();
        createActivityLifecycleObserver();
        createOrderAcceptManager();
        createdriversStatesManager();

        // Created last, after every component field has been assigned.
        EventLogger.create(this);
    }

    private void createPrefecences() {
        preferences = new Preferences(this);
        // setDefaults runs right after construction, before any other component is built.
        preferences.setDefaults();
    }

    private void createEventBus() {
        // With both flags false, posting an event that has no subscriber neither logs a message
        // nor posts a NoSubscriberEvent, so the event is dropped silently.
        eventBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
    }

    private void createSocketClient() {
        client = new Client(new SocketHandler(this), new SocketFrameDecoder());
    }

    private void createLocationManager() {
        locationManager = new LocationManager(this);
        // The LocationSender is registered as a listener, so location changes from this manager
        // are passed to it.
        locationManager.addLocationChangeListener(new LocationSender(this));
    }

    private void createTaximeter() {
        taximeter = new Taximeter(this, getLocationManager());
        // restore is called once here at startup, right after the taximeter is constructed with
        // the location manager.
        taximeter.restore();
    }

    private void createOrderReminder(){
        orderReminder = new OrderReminder(this);
    }

    private void createSoundManager(){
        soundManager = new SoundManager(this);
    }

    private void createNewsletterManager() {
        newsletterManager = new NewsletterManager(this);
    }

    private void createPCTasksNotificationManager() {
        pcTasksNotificationManager = new PCTasksNotificationManager(this);
    }

    private void createRequestManager() {
        requestManager = new RequestManager();
    }

    private void createActivityLifecycleObserver(){activityLifecycleObserver = new ActivityLifecycleObserver();}

    private void createOrderAcceptManager(){
        orderAcceptManager = new OrderAcceptManager(this);
    }

    /**
     * Like the other getters, returns the instance assigned in onCreate, or null if onCreate has
     * not yet run.
     */
    public LocationManager getLocationManager() {
        return locationManager;
    }

    private void createdriversStatesManager() { driversStatesManager = new DriversStatesManager(this);}

    public Client getClient() {
        return client;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Taximeter getTaximeter() {
        return taximeter;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public OrderReminder getOrderReminder() {
        return orderReminder;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public NewsletterManager getNewsletterManager() {
        return newsletterManager;
    }

    public PCTasksNotificationManager getPcTasksNotificationManager() {
        return pcTasksNotificationManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DriversStatesManager getDriversStatesManager() {
        return driversStatesManager;
    }

    public OrderAcceptManager getOrderAcceptManager() { return orderAcceptManager; }

    /**
     * Sets only the ask-for-employments preference back to true, so the stored flag is true after
     * this call.
     */
    public void restoreFlagOnExit() {
        getPreferences().setAskForEmployments(true);
    }
}
