/*
 * Wraps the app's default SharedPreferences in typed getters and setters for driver, server,
 * taximeter, map and notification settings, each keyed by one of the string constants below. Every
 * getter goes through a private typed reader. That reader first checks an in-memory map; otherwise
 * it reads the store with a default, often taken from app resources, and remembers the result.
 * Every setter goes through a private writer that updates the same map and commits at once. The
 * object registers itself as the store's change listener, so a reported change to a key drops its
 * cached entry and the next read reloads it. setDefaults seeds the sound choices on the first run
 * and clears order state when the installed version is newer than the stored one.
 */
package com.cynorio.preferences;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.cynorio.R;
import com.cynorio.json.City;
import com.cynorio.json.Company;
import com.cynorio.taximeter.state.TaximeterState;
import com.cynorio.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.iharder.Base64;

import org.msgpack.MessagePack;

public class Preferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read and flipped to false by isFirsRun, so only the first call after install or data
     * clearing sees true.
     */
    public static final String PREF_IS_FIRST_RUN = "pref_is_first_run";
    /**
     * Last app version recorded by setDefaults, which compares it with the installed version to
     * detect an upgrade.
     */
    public static final String PREF_CURRENT_VERSION = "pref_current_version";
    public static final String PREF_IS_IN_DANGER = "pref_in_danger";
    /**
     * Holds a TaximeterState as Base64 text of its serialized bytes; written by saveTaximeterState
     * and read back by getTaximeterState.
     */
    public static final String PREF_TAXIMETER_STATE = "pref_taximeter_state";
    /**
     * Read with a default of -1, and set back to -1 by setDefaults after an upgrade.
     */
    public static final String PREF_CURRENT_ORDER_ID = "pref_current_order_id";
    public static final String PREF_VERSION = "pref_version"; // для переиницилизации
    public static final String PREF_PRIMARY_SERVER_ADDRESS = "pref_primary_server_address";
    public static final String PREF_PRIMARY_SERVER_PORT = "pref_primary_server_port";
    private static final String PREF_HTTP_PORT = "pref_http_port";
    private static final String PREF_WEB_SERVER = "pref_web_server";
    public static final String PREF_SECONDARY_SERVER_ADDRESS = "pref_secondary_server_address";
    public static final String PREF_SECONDARY_SERVER_PORT = "pref_secondary_server_port";
    public static final String PREF_SAVE_PASSWORD = "save_password_pref";
    public static final String PREF_LOGIN = "login_pref";
    public static final String PREF_PASSWORD = "password_pref";
    private static final String PREF_DRIVER_ID = "pref_driver_id";
    public static final String PREF_VIBRATE = "pref_vibrate";
    public static final String PREF_TAKE_A_BREAK = "pref_take_a_break";
    public static final String PREF_ALLOW_TAKE_BREAK = "pref_allow_take_break";
    public static final String PREF_ALLOW_CANCEL_ORDER = "pref_allow_cancel_order";
    public static final String PREF_PARKING_MOVING_NOTIFY ="pref_parking_moving_notify";
    public static final String PREF_THEME = "pref_theme";
    public static final String PREF_MAP = "pref_map";
    public static final String PREF_NAVIGATOR = "pref_navigator";
    public static final String PREF_AUTO_TYPE = "pref_auto_type";
    public static final String PREF_PERSONAL_ORDER_SOUND = "pref_personal_order_sound";
    public static final String PREF_LIVE_NOW_SOUND = "pref_live_now_sound";
    public static final String PREF_BANNED = "pref_banned";
    public static final String PREF_UNBAN_DATE = "pref_unban_date";
    public static final String PREF_TAXIMETER_ENABLED = "pref_taximeter_enabled";
    public static final String PREF_TAXIMETER_ENABLED_CONFIG = "pref_taximeter_enabled_config";
    public static final String PREF_IDLE_TIMEOUT = "pref_idle_timeout";
    public static final String PREF_ARRIVED_STATE_DISTANCE = "pref_arrived_state_distance";
    public static final String PREF_DONE_STATE_DISTANCE = "pref_done_state_distance";
    public static final String PREF_TRAVEL_MIN_TIME = "pref_travel_min_time";
    private static final String PREF_COMPANY_NAME = "pref_company_name";
    private static final String PREF_CITY_ID = "pref_city_id";
    private static final String PREF_CITY_NAME = "pref_city_name";
    private static final String PREF_CURRENCY = "pref_currency";
    private static final String PREF_DRIVER_STORE = "pref_driver_store";
    private static final String PREF_DRIVER_STORE_ARCHIVE = "pref_driver_store_archive";
    private static final String PREF_ARCHIVED_ENABLED = "pref_archived_enabled";
    private static final String PREF_ASK_FOR_EMPLOYMENT_SETTINGS = "pref_ask_for_employment_settings";
    private static final String PREF_FIN_OPERATIONS_ENABLED = "pref_finoperations_enabled";
    private static final String PREF_NOTIFICATIONS_COUNTER_NEWS = "pref_notifications_counter_news";
    private static final String PREF_NOTIFICATIONS_COUNTER_PC_TASKS = "pref_notifications_counter_pc_tasks";
    private static final String PREF_PRICE_ROUND = "pref_price_round";
    private static final String PREF_PRICE_ROUND_UP = "pref_price_round_up";
    private static final String PREF_RATING_ENABLED = "pref_rating_enabled";
    private static final String PREF_DRIVERS_ON_MAP = "pref_drivers_on_map";
    private static final String PREF_DRIVER_PARKINGS = "pref_driver_parkings";
    private static final String PREF_ACCEPT_ORDER_MAP_VISIBILITY = "pref_accept_order_map_visibility";
    private static final String PREF_HERE_MAPS_API_KEY = "pref_here_maps_api_key";
    private static final String PREF_DRIVER_REGISTRATION = "pref_driver_registration";
    private static final String PREF_ILLEGITIMATE_ORDER = "pref_illegitimate_order";
    private static final String PREF_PHOTO_CONTROL = "pref_photo_control";

    private static final String PREF_DRIVER_UUID = "pref_driver_uuid";

    public static final String PREF_TIME_ZONE = "pref_timezone";
    public static final String PREF_APPLY_TIMEOUT = "pref_apply_timeout";
    public static final String PREF_SHOW_PARKINGS = "pref_show_parkings";
    public static final String PREF_ORDER_REMINDER_TIME= "pref_order_reminder_time";
    public static final String PREF_COMPANY_ID ="pref_company_id";
    public static final String PREF_MAX_ALLOWED_PARKS = "pref_max_allowed_parks";
    public static final String PREF_IS_SESSION_OPENED = "pref_is_session_opened";
    public static final String PREF_SESSION_OPEN_DATE = "pref_session_open_date";
    public static final String PREF_ALLOW_EXIT_WHEN_SESSION_OPENED = "pref_allow_exit_when_session_opened";
    public static final String PREF_INPUT_PRICE_WHEN_CLOSE_ORDER = "pref_input_price_when_close_order";
    public static final String PREF_INPUT_PRICE_FOR_ORDER_WITH_PRICE = "pref_input_price_for_order_with_price";
    public static final String PREF_INPUT_PRICE_AND_SLIP_WHEN_CLOSE_ORDER = "pref_input_price_and_slip_when_close_order";
    public static final String PREF_USE_TAXIMETER_FOR_ORDER_WITH_PRICE = "pref_use_taximeter_for_order_with_price";
    /**
     * Never written to the store in this class: the flag lives only in the in-memory cache, see
     * broadcastOrderNotificationIsActive.
     */
    public static final String PREF_ORDER_NOTIFICATION_IS_ACTIVE = "pref_order_notification_is_active";
    public static final String PREF_ENABLE_PRE_ORDERS_TAB = "pref_enable_pre_orders_tab";
    private static final String PREF_DEV_MODE = "pref_dev_mode";
    private static final String PREF_ACTION_CONFIRM = "pref_action_confirm";

    public static final String PREF_CALL_TO_CLIENT_BUTTON = "pref_call_to_client_button";

    // Секция настройки шлейфов подписчиков
    public static final String PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER ="pref_max_notifications_for_broadcast_order";
    public static final String PREF_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER="pref_pause_notifications_for_broadcast_order";
    public static final String PREF_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER="pref_lifetime_notifications_for_broadcast_order";
    public static final String PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER="pref_type_notifications_for_broadcast_order";
    // Секция настройки шлейфов подписчиков- end

    private Application app;
    /**
     * Default preferences of the application; every read that misses the cache is served from
     * here.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One editor is shared by all writers, and each put is committed straight away, so no change
     * waits for a later call.
     */
    private SharedPreferences.Editor editor;
    /**
     * Per-key memory of the last value read or written, boxed as String, Long, Integer, Float or
     * Boolean. Getters trust an entry only when its boxed type matches, and
     * onSharedPreferenceChanged removes entries as the store reports changes.
     */
    private final Map<String, Object> cache = new HashMap<String, Object>();

    public Preferences(Application app) {
        this.app = app;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Registering here keeps the cache in step with writes to the store made through any
        // handle. SharedPreferences holds its listeners weakly, so this works only while the
        // instance stays referenced.
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        editor = sharedPreferences.edit();
    }

    /**
     * Загружает значения по умолчанию, если данное приложение запущено первый раз(или очищены данные)
     */
    public void setDefaults() {

        // isFirsRun flips its stored flag, so this branch runs once per install or data wipe. It
        // seeds the personal order sound with the system ringtone and the live-now sound with the
        // system notification tone.
        if (isFirsRun()) {
            setPersonalOrderSoundUri(Settings.System.DEFAULT_RINGTONE_URI.toString());
            setLiveNowSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }

        // The stored version must be read before setCurrentVersion overwrites it below. On a fresh
        // install it is the default -1, so the reset runs then as well. Example: stored 41 and
        // installed 42 reset PREF_VERSION to 0 and the current order id to -1.
        if (getCurrentVersion() < Utils.getApplicationVersion(app)) {
            setVersion(0);
            setCurrentOrderId(-1);
        }

        // Always records the installed version, so the upgrade branch fires only once per version
        // change.
        setCurrentVersion();
    }

    /**
     * Reading true also writes false, so a second call returns false; any caller besides
     * setDefaults would consume the first-run signal.
     */
    private boolean isFirsRun() {
        boolean value = getBoolean(PREF_IS_FIRST_RUN, true);
        if (value) {
            putBoolean(PREF_IS_FIRST_RUN, false);
        }
        return value;
    }

    public boolean isFinOperationsEnabled() {
        return getBoolean(PREF_FIN_OPERATIONS_ENABLED, false);
    }

    public void setFinOperationsEnabled(boolean value) {
        putBoolean(PREF_FIN_OPERATIONS_ENABLED, value);
    }

    public boolean isRatingEnabled() {
        return getBoolean(PREF_RATING_ENABLED, false);
    }

    public void setRatingEnabled(boolean value) {
        putBoolean(PREF_RATING_ENABLED, value);
    }

    public void setIllegitimateOrderEnabled(boolean value) {
        putBoolean(PREF_ILLEGITIMATE_ORDER, value);
    }

    public boolean isIllegitimateOrder() {
        return getBoolean(PREF_ILLEGITIMATE_ORDER, false);
    }

    public boolean getRoundPriceUp() {
        return getBoolean(PREF_PRICE_ROUND_UP, true);
    }

    public void setRoundPriceUp(boolean value) {
        putBoolean(PREF_PRICE_ROUND_UP, value);
    }

    public boolean isShowDriversOnMap() {
        return getBoolean(PREF_DRIVERS_ON_MAP, true);
    }

    public void setShowDriversOnMap(boolean value) {
        putBoolean(PREF_DRIVERS_ON_MAP, value);
    }

    public boolean isShowDriverParkings() {
        return getBoolean(PREF_DRIVER_PARKINGS, true);
    }

    public boolean isConfirmActions() {
        return getBoolean(PREF_ACTION_CONFIRM, false);
    }

    /**
     * Returns -1 when no version has been stored yet.
     */
    public long getCurrentVersion() {
        return getLong(PREF_CURRENT_VERSION, -1);
    }

    public void setCurrentVersion() {
        putLong(PREF_CURRENT_VERSION, Utils.getApplicationVersion(app));
    }

    /**
     * Defaults to 1.0 when nothing is stored.
     */
    public float getRoundPrice() {
        return getFloat(PREF_PRICE_ROUND, (float) 1.00);
    }

    public void setRoundPrice(float value) {
        putFloat(PREF_PRICE_ROUND, value);
    }

    public String getServerAddress() {
        // When the use_server_address_first resource is true, the bundled address wins and any
        // stored primary address is ignored. Otherwise the stored value is used, falling back to
        // the same bundled address.
        if (app.getResources().getBoolean(R.bool.use_server_address_first)) {
            return app.getString(R.string.server_address);
        }

        return getString(PREF_PRIMARY_SERVER_ADDRESS, app.getString(R.string.server_address));
    }

    public void setPrimaryServerAddress(String value) {
        putString(PREF_PRIMARY_SERVER_ADDRESS, value);
    }

    public int getServerPort() {
        // The port falls back to the server_port resource when none is stored; getHttpPort does
        // the same with web_port.
        return getInt(PREF_PRIMARY_SERVER_PORT, app.getResources().getInteger(R.integer.server_port));
    }

    public int getHttpPort() {
        return getInt(PREF_HTTP_PORT, app.getResources().getInteger(R.integer.web_port));
    }

    public void setPrimaryServerPort(int value) {
        putInt(PREF_PRIMARY_SERVER_PORT, value);
    }

    public int getMaxAllowedParks() {
        return getInt(PREF_MAX_ALLOWED_PARKS, 2);
    }

    public void setMaxAllowedParks(int maxAllowedParks) {
        putInt(PREF_MAX_ALLOWED_PARKS, maxAllowedParks);
    }

    public int getApplyOrderTimeout() {
        return getInt(PREF_APPLY_TIMEOUT, 30);
    }

    public void setApplyOrderTimeout(int time) {
        putInt(PREF_APPLY_TIMEOUT, time);
    }

    public String getTimeZone() {
        return getString(PREF_TIME_ZONE, "GMT+2");
    }

    public void setTimeZone(String value) {
        putString(PREF_TIME_ZONE, value);
    }

    public int getCurrentTheme() {
        // Only a stored value equal to the dark label selects the dark style; the light default
        // and any other string give the light style.
        return getString(PREF_THEME, app.getString(R.string.light)).equals(app.getString(R.string.dark)) ? R.style.Theme_MobileDriver_Dark : R.style.Theme_MobileDriver_Light;
    }

    public Uri getPersonalOrderSoundUri() {
        // Falls back to the system default ringtone when unset, the same value setDefaults seeds
        // on first run.
        return Uri.parse(getString(PREF_PERSONAL_ORDER_SOUND, Settings.System.DEFAULT_RINGTONE_URI.toString()));
    }

    public void setPersonalOrderSoundUri(String value) {
        putString(PREF_PERSONAL_ORDER_SOUND, value);
    }

    public Uri getLiveNowSoundUri() {
        // On first run setDefaults stores the system notification URI under this key, so the
        // fallback here applies only before that or after the key is removed.
        return Uri.parse(getString(PREF_LIVE_NOW_SOUND, ""));
    }

    public void setLiveNowSoundUri(String value) {
        putString(PREF_LIVE_NOW_SOUND, value);
    }

    public boolean isVibrate() {
        return getBoolean(PREF_VIBRATE, true);
    }

    public boolean isSavePassword() {
        return getBoolean(PREF_SAVE_PASSWORD, false);
    }

    public void setSavePassword(boolean value) {
        putBoolean(PREF_SAVE_PASSWORD, value);
    }

    public boolean isTakeBreak() {
        return getBoolean(PREF_TAKE_A_BREAK, false);
    }

    public void setTakeBreak(boolean value) {
        putBoolean(PREF_TAKE_A_BREAK, value);
    }

    public String getLogin() {
        return getString(PREF_LOGIN, "");
    }

    public void setLogin(String value) {
        putString(PREF_LOGIN, value);
    }

    public String getPassword() {
        return getString(PREF_PASSWORD, "");
    }

    public void setPassword(String value) {
        putString(PREF_PASSWORD, value);
    }

    public boolean isNotifyParkingMoving() {
        return getBoolean(PREF_PARKING_MOVING_NOTIFY, true);
    }

    public boolean isAllowTakeBreak() {
        return getBoolean(PREF_ALLOW_TAKE_BREAK, true);
    }

    public void setAllowTakeBreak(boolean value) {
        putBoolean(PREF_ALLOW_TAKE_BREAK, value);
    }

    public boolean isShowParkings() {
        // Both the show_parkings resource and the stored choice must be true, so the resource
        // switches parkings off regardless of the user setting.
        return app.getResources().getBoolean(R.bool.show_parkings) && getBoolean(PREF_SHOW_PARKINGS, true);
    }

    public void setShowParkings(boolean value) {
        putBoolean(PREF_SHOW_PARKINGS, value);
    }

    public boolean isBanned() {
        return getBoolean(PREF_BANNED, false);
    }

    public void setBanned(boolean value) {
        putBoolean(PREF_BANNED, value);
    }

    public Date getUnbanDate() {
        // An unset key yields a Date at epoch millisecond 0 rather than null.
        return new Date(getLong(PREF_UNBAN_DATE, 0));
    }

    public void setUnbanDate(Date value) {
        // value must not be null; only the millisecond value is stored.
        putLong(PREF_UNBAN_DATE, value.getTime());
    }

    public boolean isTaximeterEnabled() {
        return getBoolean(PREF_TAXIMETER_ENABLED, false);
    }

    public void setTaximeterEnabled(boolean value) {
        putBoolean(PREF_TAXIMETER_ENABLED, value);
    }

    public boolean isTaximeterEnabledConfig() {
        return getBoolean(PREF_TAXIMETER_ENABLED_CONFIG, false);
    }

    public void setPrefTaximeterEnabledConfig(boolean value) {
        putBoolean(PREF_TAXIMETER_ENABLED_CONFIG, value);
    }

    public int getIdleTimeout() {
        return getInt(PREF_IDLE_TIMEOUT, 10);
    }

    public void setIdleTimeout(int value) {
        putInt(PREF_IDLE_TIMEOUT, value);
    }

    public String getMap() {
        return getString(PREF_MAP, app.getString(R.string.default_map));
    }

    public String getNavigator() {
        return getString(PREF_NAVIGATOR, app.getString(R.string.default_navigator));
    }

    public void saveTaximeterState(TaximeterState state) {
        // A null state clears the saved one, because committing a null string makes the editor
        // remove the key.
        if (state != null) {
            try {
                // getTaximeterState reads these bytes back with MessagePack into TaximeterState,
                // so serialize must produce bytes in that form for a round trip to succeed.
                putString(PREF_TAXIMETER_STATE, Base64.encodeBytes(state.serialize()));
            } catch (Throwable t) {
                // A failure to serialize or encode is only printed, and the previously saved state
                // stays in place.
                t.printStackTrace();
            }
        } else {
            putString(PREF_TAXIMETER_STATE, null);
        }
    }

    public TaximeterState getTaximeterState() {
        TaximeterState result = null;
        try {
            // Returns null when nothing is saved, when the saved text is empty, or when Base64 or
            // MessagePack decoding throws.
            String data = getString(PREF_TAXIMETER_STATE, null);
            if (!TextUtils.isEmpty(data)) {
                byte[] dataArr = Base64.decode(data);
                result = new MessagePack().read(dataArr, TaximeterState.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public long getCurrentOrderId() {
        return getLong(PREF_CURRENT_ORDER_ID, -1);
    }

    public void setCurrentOrderId(long currentOrderId) {
        putLong(PREF_CURRENT_ORDER_ID, currentOrderId);
    }

    public int getArrivedStateDistance() {
        // Reads -1 until a value is stored; getDoneStateDistance, getTravelMinTime and getCarType
        // use the same default.
        return getInt(PREF_ARRIVED_STATE_DISTANCE, -1);
    }

    public void setArrivedStateDistance(int value) {
        putInt(PREF_ARRIVED_STATE_DISTANCE, value);
    }

    public int getDoneStateDistance() {
        return getInt(PREF_DONE_STATE_DISTANCE, -1);
    }

    public void setDoneStateDistance(int value) {
        putInt(PREF_DONE_STATE_DISTANCE, value);
    }

    public int getTravelMinTime() {
        return getInt(PREF_TRAVEL_MIN_TIME, -1);
    }

    public void setTravelMinTime(int value) {
        putInt(PREF_TRAVEL_MIN_TIME, value);
    }

    public long getCarType() {
        return getLong(PREF_AUTO_TYPE, -1);
    }

    public void setCarType(long carType) {
        putLong(PREF_AUTO_TYPE, carType);
    }

    public Company getCompany() {
        int id = getCompanyId();
        // A company id of 0, whether stored or taken from the company_id resource, gives null
        // instead of a Company.
        if (id == 0) {
            return null;
        }
        Company result = new Company();
        result.id = id;
        result.name = getCompanyName();
        return result;
    }

    private int getCompanyId() {
        // Falls back to the company_id resource when no id has been stored.
        return getInt(PREF_COMPANY_ID, app.getResources().getInteger(R.integer.company_id));
    }

    private void setCompanyId(int value) {
        putInt(PREF_COMPANY_ID, value);
    }

    private String getCompanyName() {
        return getString(PREF_COMPANY_NAME, app.getResources().getString(R.string.company_name));
    }

    private void setCompanyName(String value) {
        putString(PREF_COMPANY_NAME, value);
    }

    /**
     * company must not be null; its id and name are committed as two separate writes.
     */
    public void setCompany(Company company) {
        setCompanyId(company.id);
        setCompanyName(company.name);
    }

    public City getCity() {
        // Same scheme as getCompany: the stored id or the city_id resource, with 0 giving null.
        int id = getInt(PREF_CITY_ID, app.getResources().getInteger(R.integer.city_id));
        if (id == 0) {
            return null;
        }

        City result = new City();
        result.id = id;
        result.name = getString(PREF_CITY_NAME, app.getResources().getString(R.string.city_name));
        return result;
    }

    /**
     * city must not be null; its id and name are committed separately.
     */
    public void setCity(City city) {
        putInt(PREF_CITY_ID, city.id);
        putString(PREF_CITY_NAME, city.name);
    }

    public String getWebServer() {
        return getString(PREF_WEB_SERVER, "");
    }

    public void setWebServer(String webServer) {
        putString(PREF_WEB_SERVER, webServer);
    }

    public String getCurrency() {
        return getString(PREF_CURRENCY, "");
    }

    public void setCurrency(String value) {
        putString(PREF_CURRENCY, value);
    }

    public int getDriverId() {
        return getInt(PREF_DRIVER_ID, 0);
    }

    public void setDriverId(int value) {
        putInt(PREF_DRIVER_ID, value);
    }

    public boolean isArchiveEnabled() {
        return getBoolean(PREF_ARCHIVED_ENABLED, false);
    }

    public void setArchiveEnabled(boolean value) {
        putBoolean(PREF_ARCHIVED_ENABLED, value);
    }

    /**
     * Clears the break, danger, open-session and ban flags, committing each one on its own; all
     * other settings keep their values.
     */
    public void reset() {
        setTakeBreak(false);
        setInDanger(false);
        setSessionOpened(false);
        setBanned(false);
    }

    /**
     * Exposes the underlying store. Writes made through it bypass this class, but the registered
     * listener still drops the matching cache entry.
     */
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    private String getString(final String key, String defaultValue) {
        Object obj = cache.get(key);
        // A cached null counts as a miss, so a key read with a null default goes back to the store
        // each time until it holds a value.
        if (obj != null && obj instanceof String) {
            return (String) obj;
        }
        // On a miss the store's value or the default is cached, so a default is also remembered
        // until the key changes.
        String result = sharedPreferences.getString(key, defaultValue);
        cache.put(key, result);
        return result;
    }

    /**
     * Пишет значение в параметры
     *
     * @param key   Имя параметра
     * @param value Значение, которое нужно положить
     */
    private void putString(String key, String value) {
        // The cache is updated before committing, so this object already returns the new value
        // when the commit runs.
        cache.put(key, value);
        editor.putString(key, value);
        // commit writes synchronously and its boolean result is ignored; every typed writer below
        // follows the same cache-then-commit order.
        editor.commit();
    }

    /**
     * Возвращает длинное целое значение из настроек
     *
     * @param key          Имя параметра
     * @param defaultValue Значение по умолчанию, если ключ не найден
     * @return Содержимое параметра
     */
    private long getLong(String key, long defaultValue) {
        Object obj = cache.get(key);
        // As in every typed getter, a cached value of another boxed type counts as a miss and is
        // replaced by the store's value.
        if (obj != null && obj instanceof Long) {
            return (Long) obj;
        }
        // Returns the default when the key is absent. Example: getCurrentOrderId on an empty store
        // gives -1 and caches it.
        long result = sharedPreferences.getLong(key, defaultValue);
        cache.put(key, result);
        return result;
    }

    /**
     * Пишет значение в параметры
     *
     * @param key   Имя параметра
     * @param value Значение, которое нужно положить
     */
    private void putLong(String key, long value) {
        cache.put(key, value);
        editor.putLong(key, value);
        editor.commit();
    }

    private int getInt(final String key, int defaultValue) {
        Object obj = cache.get(key);
        if (obj != null && obj instanceof Integer) {
            return (Integer) obj;
        }
        int result = sharedPreferences.getInt(key, defaultValue);
        cache.put(key, result);
        return result;
    }

    /**
     * Пишет значение в параметры
     *
     * @param key   Имя параметра
     * @param value Значение, которое нужно положить
     */
    private void putInt(String key, int value) {
        cache.put(key, value);
        editor.putInt(key, value);
        editor.commit();
    }

    private float getFloat(final String key, float defaultValue) {
        Object obj = cache.get(key);
        if (obj != null && obj instanceof Float) {
            return (Float) obj;
        }
        float result = sharedPreferences.getFloat(key, defaultValue);
        cache.put(key, result);
        return result;
    }

    /**
     * Пишет значение в параметры
     *
     * @param key   Имя параметра
     * @param value Значение, которое нужно положить
     */
    private void putFloat(String key, float value) {
        cache.put(key, value);
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Пишет значение в параметры
     *
     * @param key   Имя параметра
     * @param value Значение, которое нужно положить
     */
    private void putBoolean(String key, boolean value) {
        cache.put(key, value);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Boolean reads follow the same cache-first path; isFirsRun relies on putBoolean updating the
     * cache so that its next call sees false.
     */
    private boolean getBoolean(final String key, boolean defaultValue) {
        Object obj = cache.get(key);
        if (obj != null && obj instanceof Boolean) {
            return (Boolean) obj;
        }
        boolean result = sharedPreferences.getBoolean(key, defaultValue);
        cache.put(key, result);
        return result;
    }

    public boolean isInDanger() {
        return getBoolean(PREF_IS_IN_DANGER, false);
    }

    public void setInDanger(boolean value) {
        putBoolean(PREF_IS_IN_DANGER, value);
    }

    public int getMaxNotificationsForBroadcastOrder(){
        // The stored choice is text. A missing value or "0" is replaced by the first entry of the
        // settings_max_notifications_for_order array.
        String counter=getString(PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER, null);
        if (counter==null||counter.equals("0")) counter= app.getResources().getStringArray(com.cynorio.R.array.settings_max_notifications_for_order)[0];
        // The hide_notifications label maps to 0. Any other value must parse as an integer,
        // otherwise Integer.valueOf throws NumberFormatException. Example: stored "3" returns 3.
        return counter.equals(app.getString(com.cynorio.R.string.hide_notifications))?0:Integer.valueOf(counter);
    }

    public int getPauseNotificationsForBroadcastOrder(){
        int pauseTime=0;
        // Maps the chosen label to seconds. one_min gives 60, two_min gives 120, and
        // show_all_notifications or any unrecognised label gives 0.
        String pause=getString(PREF_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(com.cynorio.R.string.show_all_notifications));
        if (pause.equals(app.getString(com.cynorio.R.string.show_all_notifications))) pauseTime=0;
        if (pause.equals(app.getString(com.cynorio.R.string.one_min))) pauseTime=60;
        if (pause.equals(app.getString(com.cynorio.R.string.two_min))) pauseTime=120;
        return pauseTime;
    }

    public int getLifetimeNotificationsForBroadcastOrder(){
        int lifeTime=5;
        // Lifetime by label: the five, ten and fifteen second labels give 5, 10 and 15, and an
        // unrecognised label keeps 5.
        String life=getString(PREF_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(com.cynorio.R.string.five_seconds));
        if (life.equals(app.getString(com.cynorio.R.string.five_seconds))) lifeTime=5;
        if (life.equals(app.getString(com.cynorio.R.string.ten_seconds))) lifeTime=10;
        if (life.equals(app.getString(com.cynorio.R.string.fifteen_seconds))) lifeTime=15;
        return lifeTime;
    }

    public int getTypeNotificationsForBroadcastOrder(){
        int typeNotification=1;
        // The toast label gives 1, the activity label gives 2, and anything else keeps 1.
        String type=getString(PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(com.cynorio.R.string.notification_toast));
        if (type.equals(app.getString(com.cynorio.R.string.notification_toast))) typeNotification=1;
        if (type.equals(app.getString(com.cynorio.R.string.notification_activity))) typeNotification=2;
        return typeNotification;
    }

    public void setPrefDriverUuid(String uuid) {
        putString(PREF_DRIVER_UUID, uuid);
    }

    /**
     * Returns the literal no_such_value rather than null or empty when no UUID has been stored;
     * getHereMapsApiKey uses the same marker.
     */
    public String getPrefDriverUuid() {
        return getString(PREF_DRIVER_UUID, "no_such_value");
    }

    public void setHereMapsApiKey(String key) {
        putString(PREF_HERE_MAPS_API_KEY, key);
    }

    public String getHereMapsApiKey() {
        return getString(PREF_HERE_MAPS_API_KEY, "no_such_value");
    }

    public boolean isDriverRegistrationActive() {
        return getBoolean(PREF_DRIVER_REGISTRATION, false);
    }

    public void setDriverRegistration(boolean value) {
        putBoolean(PREF_DRIVER_REGISTRATION, value);
    }

    public boolean isPhotoControlActive() {
        return getBoolean(PREF_PHOTO_CONTROL, false);
    }

    public void setPhotoControl(boolean value) {
        putBoolean(PREF_PHOTO_CONTROL, value);
    }

    public void setNotificationsNewsCounter(int count) {
        putInt(PREF_NOTIFICATIONS_COUNTER_NEWS, count);
    }

    public int getNotificationsNewsCounter() {
        // The counter reads -1 until a count has been stored; the PC tasks counter below behaves
        // the same way.
        return getInt(PREF_NOTIFICATIONS_COUNTER_NEWS, -1);
    }

    public void setNotificationsPcTasksCounter(int count) {
        putInt(PREF_NOTIFICATIONS_COUNTER_PC_TASKS, count);
    }

    public int getNotificationsPcTasksCounter() {
        return getInt(PREF_NOTIFICATIONS_COUNTER_PC_TASKS, -1);
    }

    public void setAskForEmployments(boolean value) {
        putBoolean(PREF_ASK_FOR_EMPLOYMENT_SETTINGS, value);
    }

    public boolean askEmployments() {
        // Returns true until setAskForEmployments stores a value.
        return getBoolean(PREF_ASK_FOR_EMPLOYMENT_SETTINGS, true);
    }

    public boolean isHideDriverInfoOnMap() {
        // Comes only from resources; no stored setting changes it.
        return app.getResources().getBoolean(R.bool.hide_drivers_info_on_map);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dropping the key, rather than storing the new value, makes the next getter reread the
        // store with its own default and type.
        cache.remove(key);
    }

    public boolean broadcastOrderNotificationIsActive() {
        // The flag exists only in the cache and is never committed, so it starts false in each new
        // instance and is lost when the process ends. A reported store change to the same key
        // would also drop it through onSharedPreferenceChanged.
        Object result = cache.get(PREF_ORDER_NOTIFICATION_IS_ACTIVE);
        if (result == null) {
            return false;
        }
        return (Boolean) result;
    }

    public void setBroadcastOrderNotificationIsActive(boolean isActive) {
        // Only the in-memory cache is updated; nothing is written to storage.
        cache.put(PREF_ORDER_NOTIFICATION_IS_ACTIVE, isActive);
    }

    public int getVersion() {
        // Reads 0 when unset, the same value setDefaults writes after an upgrade.
        return getInt(PREF_VERSION, 0);
    }

    public void setVersion(int version) {
        putInt(PREF_VERSION, version);
    }

    public boolean isSessionOpened() {
        return getBoolean(PREF_IS_SESSION_OPENED, false);
    }

    public void setSessionOpened(boolean sessionOpened) {
        putBoolean(PREF_IS_SESSION_OPENED, sessionOpened);
    }

    public boolean isAcceptOrderMapVisible() {
        return getBoolean(PREF_ACCEPT_ORDER_MAP_VISIBILITY, true);
    }

    public boolean isDevMode() {
        // Either the is_dev resource or the stored flag turns dev mode on, so setDevMode(false)
        // cannot turn it off in a build whose resource is true.
        return app.getResources().getBoolean(R.bool.is_dev) || getBoolean(PREF_DEV_MODE, false);
    }

    public void setDevMode(boolean value) {
        putBoolean(PREF_DEV_MODE, value);
    }

    public boolean isDriverStore() {
        // Both driver store flags default to true when nothing has been stored.
        return getBoolean(PREF_DRIVER_STORE, true);
    }

    public void setDriverStore(boolean value) {
        putBoolean(PREF_DRIVER_STORE, value);
    }

    public boolean isDriverStoreArchive() {
        return getBoolean(PREF_DRIVER_STORE_ARCHIVE, true);
    }

    public void setDriverStoreArchive(boolean value) {
        putBoolean(PREF_DRIVER_STORE_ARCHIVE, value);
    }
}
