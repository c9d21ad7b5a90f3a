/*
 * Shows an incoming taxi order over the lock screen and lets the driver accept it, pick a delivery
 * time, reject it or call the dispatcher. The order is loaded from the local database by the id in
 * the launching intent. Once it arrives, the buttons are set up, a route-to-client request is sent
 * and, if enabled, a static map is fetched. The nested timer task counts down the accept window,
 * posting ticks that relabel this screen's reject button and finish it at zero. When the screen
 * finishes it posts FinishEvent, which cancels the matching timer task, clearing its notification
 * and sound.
 */
package com.cynorio.ui.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;
import com.cynorio.socket.packet.AddTariffPacket;
import com.cynorio.socket.packet.CallToDispatcherPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.osmdroid.bonuspack.routing.Road;

/**
 * Implements the loader callbacks so the order row arrives asynchronously, and the HTTP listener
 * so the route length and duration can be shown once known.
 */
public class AcceptOrderActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Order>>, HttpRequest.OnResponseListener<Road> {

	/**
	 * Order id from the intent extra; it is used for the database query, to filter countdown ticks
	 * and in the FinishEvent posted on finish.
	 */
	private long orderId;

	public final static String EXTRA_ID = "id_extra";

	/**
	 * Loader id passed to initLoader; it only has to be unique among this activity's loaders.
	 */
	private final static int LOADER_ORDER = 2021;

	private Order order;

	private TextView acceptButton;
	private TextView rejectButton;
	private ImageButton callToDispatcherButton;

	/**
	 * Read once in onCreate from preferences; it decides both the map image visibility and whether
	 * loadMap runs after loading.
	 */
	private boolean showMap;

	private TextView distanceToClientTextView;
	private TextView timeToClientTextView;

	private ImageView mapImageView;

	private View mapInfoView;

	/**
	 * Kept so the reject listener can pass the activity to the dialog fragment's show call.
	 */
	private BaseActivity activity;

	/**
	 * Most recent route request; its listener is detached before a new one is sent and in onStop,
	 * so a late response does not reach this screen.
	 */
	private RoadToClientRequest roadToClientRequest;

	private OrderView orderView;

	/**
	 * Maps each order source to the packet class sent on accept; each class is created by
	 * reflection with an (Integer, Integer) constructor in sendAcceptOrderPacket.
	 */
	private Map<Order.Source, Class<? extends AbstractAcceptOrderPacket>> acceptPackets = new HashMap<Order.Source, Class<? extends AbstractAcceptOrderPacket>>();

	{
		acceptPackets.put(Order.Source.OWN, AcceptOrderPacket.class);
		acceptPackets.put(Order.Source.UPUP, AcceptUpUpOrderPacket.class);
		acceptPackets.put(Order.Source.MULTI_TAXI, AcceptMultiTaxiOrderPacket.class);
		acceptPackets.put(Order.Source.RBT, AcceptRbtOrderPacket.class);
		acceptPackets.put(Order.Source.EXCHANGE, AcceptExchangeOrderPacket.class);
	}

	/**
	 * NEW_TASK is needed because the Application context, not an activity, starts this screen.
	 */
	public static void start(App app, long orderId) {
		Intent intent = new Intent(app, AcceptOrderActivity.class);
		intent.putExtra(AcceptOrderActivity.EXTRA_ID, orderId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
	}

	/**
	 * Builds the source-specific accept packet from the order id and the chosen time, sends it,
	 * then sends a tariff request. Any exception, including one from a source with no map entry or
	 * a missing constructor, is only printed, so no packet is sent in that case.
	 */
	private void sendAcceptOrderPacket(final Order order, Integer time) {
		try {
			AbstractAcceptOrderPacket acceptPacket = acceptPackets.get(order.source).getConstructor(Integer.class, Integer.class).newInstance(order.orderId, time);
			app.getClient().send(acceptPacket);
			// Автоматически запросить тариф доп. услуг
			app.getClient().send(new AddTariffPacket());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * time is -1 from the main accept button or a delivery time in minutes from the generated
	 * buttons. When the boolean resource asks for confirmation, sending and finishing happen only
	 * on the positive button; the negative button leaves the screen open.
	 */
	public void acceptOrder(final Order order, final Integer time) {
		if (app.getResources().getBoolean(R.bool.ask_question_for_accepting_order)) {
			final AlertDialogFragment fragment = AlertDialogFragment.newInstance();
			fragment.setMessage(getString(R.string.are_you_shure));
			fragment.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendAcceptOrderPacket(order, time);
					finish();
				}
			});
			fragment.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			fragment.show(this);
		} else {
			sendAcceptOrderPacket(order, time);
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From O_MR1 on, lock-screen display and wake-up are done through activity methods and a
		// keyguard dismiss request; older versions use the equivalent window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardManager.requestDismissKeyguard(this, null);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_accept_order);
		activity = this;

		orderView = findViewById(R.id.orderView);

		distanceToClientTextView = findViewById(R.id.order_textView_distance_to_client);
		timeToClientTextView = findViewById(R.id.order_textView_time_to_client);
		mapImageView = findViewById(R.id.order_imageView_map);
		mapInfoView = findViewById(R.id.order_layout_map_info);

		callToDispatcherButton = findViewById(R.id.order_button_call_to_dispatcher);
		callToDispatcherButton.setOnClickListener(callToDispatcherClickListener);
		acceptButton = findViewById(R.id.order_button_accept);
		acceptButton.setOnClickListener(acceptButtonClickListener);
		rejectButton = findViewById(R.id.order_button_reject);
		rejectButton.setOnClickListener(rejectButtonClickListener);

		// If reading the extra as a long throws ClassCastException, it is read again as an int; a
		// missing extra gives 0, which matches no order, so the loader returns nothing and the
		// screen finishes.
		try {
			this.orderId = this.getIntent().getLongExtra(EXTRA_ID, 0);
		} catch (ClassCastException e) {
			e.printStackTrace();
			this.orderId = this.getIntent().getIntExtra(EXTRA_ID, 0);
		}

		showMap = app.getPreferences().isAcceptOrderMapVisible();
		mapImageView.setVisibility(showMap ? View.VISIBLE : View.GONE);

		LoaderManager.getInstance(this).initLoader(LOADER_ORDER, null, this);
	}

	@Override
	public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
		// Queries orders whose OrderId equals the intent id; only the first row is used in
		// onLoadFinished.
		return new OrdersLoader(this, new Select().from(Order.class).where("OrderId = ?", orderId));
	}

	@Override
	public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
		// An empty result or a canceled order closes the screen at once, before any view is
		// filled.
		if (data.isEmpty()) {
			finish();
			return;
		}
		order = data.get(0);
		if (order.status == Order.Status.CANCELED) {
			finish();
			return;
		}

		if (order.kind == Order.Kind.BROADCAST) {
			// Sets the broadcast notification flag, which finish() clears again.
			app.getPreferences().setBroadcastOrderNotificationIsActive(true);
			rejectButton.setText(R.string.close);
			rejectButton.setBackgroundResource(R.drawable.btn_blue);
		}

		// Закрыть окно можно только широковещательные заказы или если принудительно включено в настройках
		rejectButton.setEnabled(order.kind == Order.Kind.BROADCAST || app.getResources().getBoolean(R.bool.active_cancel_order_button));
		// Any exception while reading the order type's call flag, for example when the type is
		// missing, hides the call button.
		try{
			callToDispatcherButton.setVisibility(order.type.driverCanCallToDispatcher ? View.VISIBLE : View.GONE);
		}catch(Exception e){
			callToDispatcherButton.setVisibility(View.GONE);
		}

		orderView.setOrder(order);

		initAcceptButtons();

		requestDriverOrderDistance(order);

		if (showMap) {
			loadMap(order);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Order>> loader) {

	}

	@Override
	public void onResponse(Road data) {
		if (data != null) {
			double emptyDistance = data.mLength;
			// Duration is converted from seconds to whole minutes, then shown multiplied by 1.8:
			// 600 s gives 10 min and a label of 18. The info block stays hidden when the length is
			// 0 or less.
			int emptyDuration = (int) (data.mDuration / 60.0);
			if (emptyDistance > 0) {
				distanceToClientTextView.setText(Format.formatDouble(emptyDistance, getString(R.string.distance_unit)));
				timeToClientTextView.setText(Format.formatDouble(emptyDuration * 1.8, getString(R.string.minute_min)));
				mapInfoView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onException(Exception e) {

	}

	private final ViewOnClickListener callToDispatcherClickListener = new ViewOnClickListener() {
		@Override
		public void onViewClick(View v) {
			// Without a loaded order there is no id to send, so a toast is shown instead.
			if(order != null){
				app.getClient().send(new CallToDispatcherPacket(order.orderId));
			}else{
				Utils.makeToast(app, getString(R.string.action_not_allowed));
			}
		}
	};

	private final ViewOnClickListener acceptButtonClickListener = new ViewOnClickListener() {
		@Override
		public void onViewClick(View v) {
			// Stops the alert sound first so it ends even when a confirmation dialog follows.
			app.getSoundManager().stop();
			if (order != null) {
				acceptOrder(order, -1);
			} else {
				Utils.makeToast(app, app.getString(R.string.order_not_found));
				AcceptOrderActivity.this.finish();
			}
		}
	};

	private final ViewOnClickListener rejectButtonClickListener = new ViewOnClickListener() {
		@Override
		public void onViewClick(View v) {
			app.getSoundManager().stop();
			if (order == null) {
				Utils.makeToast(app, app.getString(R.string.order_not_found));
				AcceptOrderActivity.this.finish();
				return;
			}
			// Отклонение на сервере отправляется только для заказов вида NONE, остальные просто закрывают окно
			if (order.kind == Order.Kind.NONE) {
				if (app.getResources().getBoolean(R.bool.ask_question_for_decline_order)) {
					final AlertDialogFragment fragment = AlertDialogFragment.newInstance();
					fragment.setCancelable(false);
					fragment.setMessage(getString(R.string.are_you_shure));
					fragment.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							order.delete();
							app.getClient().send(new CancelOrderPacket(order.orderId, (byte) -1));
							finish();
						}
					});
					fragment.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fragment.dismiss();
						}
					});
					fragment.show(activity);
				} else {
					order.delete();
					app.getClient().send(new CancelOrderPacket(order.orderId, (byte) -1));
					finish();
				}
			} else {
				AcceptOrderActivity.this.finish();
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Detaches the listener so a response arriving after the screen is hidden does not update
		// its views.
		if (roadToClientRequest != null)
			roadToClientRequest.setOnResponseListener(null);
	}

	@Override
	public void showConnecting(boolean connecting) {
		// Closes the screen whenever the base activity reports a reconnect in progress.
		if (connecting)
			finish();
	}

	@Override
	public void finish() {
		// Clears the broadcast flag and posts FinishEvent, so the timer task for this order id
		// cancels itself, removes its notification and stops the sound.
		super.finish();
		app.getPreferences().setBroadcastOrderNotificationIsActive(false);
		app.getEventBus().post(new FinishEvent(orderId));
	}

	/* ******************************************************* Вспомогательные методы */

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Scales by screen density and rounds: 64 dp at density 2.0 gives 128 px.
		return Math.round(dp * (displayMetrics.density));
	}

	// вернет true если до заказа осталось меньше минут, чем последнее время подачи плюс 5
	private boolean isNeedAddDeliveryTimeButtons(List<DeliveryTime> deliveryTimes, Order order) {
		// The list comes from initAcceptButtons ordered by time, so the last entry is the largest.
		// With a largest time of 20 and the order 30 minutes away, 25 > 30 is false; at 15 minutes
		// away, 25 > 15 is true. Past orders give a negative count and return true.
		if (deliveryTimes.size() > 0) {
			int lastDeliveryTimeValue = deliveryTimes.get(deliveryTimes.size() - 1).time;

			Date dateNow = new Date();
			//сколько минут осталось до принятия заказа
			int timeOrder = (int) ((order.date.getTime() - dateNow.getTime()) / (1000 * 60));
			if ((lastDeliveryTimeValue + 5) > timeOrder) {
				return true;
			}
		}
		return false;
	}

	private void initAcceptButtons() {
		// All delivery times are read in ascending order; each one becomes a button only when
		// isNeedAddDeliveryTimeButtons returns true.
		final List<DeliveryTime> deliveryTimes = new Select().from(DeliveryTime.class).orderBy("time").execute();
		if (isNeedAddDeliveryTimeButtons(deliveryTimes, order)) {
			acceptButton.setVisibility(View.GONE);

			LinearLayout buttonsLayout = findViewById(R.id.linearLayoutDeliveryTimeButtons);
			// Cleared first so a second load of the order does not add the buttons twice.
			buttonsLayout.removeAllViews();
			float weight = 1f;
			// One shared params object with weight 1, so every delivery button gets an equal share
			// of the row at 64 dp high.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(64), weight);
			for (int i = 0; i < deliveryTimes.size(); i++) {
				final DeliveryTime deliveryTime = deliveryTimes.get(i);

				// создаем кнопку и добавляем ее на layout
				Button button = new Button(this);
				// A time of 0 or less shows the calculate-on-the-road label instead of a minute
				// count, but that value is still passed to acceptOrder on click.
				String buttonText = deliveryTime.time > 0 ? String.format(getString(R.string.min), deliveryTime.time) : getString(R.string.calculate_on_the_roads);
				button.setText(buttonText);
				button.setTextColor(getResources().getColor(android.R.color.white));
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
				button.setBackgroundColor(Color.parseColor(deliveryTime.color));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (order != null) {
							acceptOrder(order, deliveryTime.time);
						} else {
							Utils.makeToast(app, app.getString(R.string.order_not_found));
							AcceptOrderActivity.this.finish();
						}
					}
				});
				buttonsLayout.addView(button, lp);
			}
		} else {
			acceptButton.setVisibility(View.VISIBLE);
		}
	}

	private void requestDriverOrderDistance(Order order) {
		// Hidden until onResponse receives a route with a positive length.
		mapInfoView.setVisibility(View.GONE);
		Location location = app.getLocationManager().getLastLocation();
		// отписываемся от ответа предыдущего запроса
		if (roadToClientRequest != null) {
			roadToClientRequest.setOnResponseListener(null);
		}
		roadToClientRequest = new RoadToClientRequest(app, location, order);
		roadToClientRequest.setOnResponseListener(this);
		app.getRequestManager().execute(roadToClientRequest);
	}

	private void loadMap(Order order) {
		final Picasso picasso = Picasso.with(app);
		// The URL needs the view's measured size; if width plus height is 0 the view is not laid
		// out yet, so loading waits for the first global layout.
		if (mapImageView.getWidth() + mapImageView.getHeight() > 0) {
			String url = buildMapUrl(order);
			picasso.load(url).placeholder(R.drawable.map_placeholder).into(mapImageView);
		} else {
			mapImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver viewTreeObserver = mapImageView.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The listener removes itself at once so the map is requested only once;
						// the method name differs before and after JELLY_BEAN.
						viewTreeObserver.removeOnGlobalLayoutListener(this);
					} else {
						viewTreeObserver.removeGlobalOnLayoutListener(this);
					}
					String url = buildMapUrl(order);
					picasso.load(url).placeholder(R.drawable.map_placeholder).into(mapImageView);
				}
			});
		}
	}

	private String buildMapUrl(Order order) {
		double width = mapImageView.getWidth();
		double height = mapImageView.getHeight();
		StringBuilder builder = new StringBuilder();
		// The image is requested at 60% of the view size: a 1000 x 500 px view asks for 600 x 300.
		final double mapRate = 0.6;
		builder.append(app.getString(R.string.staticmap_url));
		// The map name from preferences has OpenStreetMap replaced by osm and is lowercased to
		// form the URL path segment.
		builder.append(app.getPreferences().getMap().replace("OpenStreetMap", "osm").toLowerCase());
		// The point is written longitude first, then latitude.
		builder.append("?point0=").append(order.lng).append(",").append(order.lat);
		builder.append("&width=").append((int) (mapRate * width));
		builder.append("&height=").append((int) (mapRate * height));
		return builder.toString();
	}

	@Override
	public void onBackPressed() {
		// Back only closes the screen for broadcast orders; for any other order, or before the
		// order loads, it is ignored, so the driver has to use the buttons.
		if (order != null && order.kind == Order.Kind.BROADCAST) {
			super.onBackPressed();
		}
	}

	public void onEventMainThread(OrderHandler.OrderRejectTickEvent event) {
		// Ticks for other orders are ignored, since several timer tasks may post at once.
		if (event.getOrderId() != orderId) {
			return;
		}
		// This shows the remaining seconds in the reject or close label, once order is loaded.
		if (order != null)
			rejectButton.setText(String.format(Locale.ENGLISH, "%s(%d)", getString(order.kind == Order.Kind.BROADCAST ? R.string.close : R.string.reject), event.getCounter()));
		// At a counter of 0 or less the screen closes; isFinishing guards against calling finish
		// twice from later ticks.
		if (event.getCounter() <= 0 && !isFinishing()) {
			finish();
		}
	}

	/**
	 * Counts down the accept window once per timer run; it registers on the event bus in the
	 * constructor and only unregisters in cancel(), so every instance must end through cancel().
	 */
	public static class AcceptOrderActivityRunner extends TimerTask {

		private Order order;

		private App app;

		private final NotificationManager notificationManager;

		private final SoundManager soundManager;

		private static final String TAG = AcceptOrderActivityRunner.class.getSimpleName();

		/**
		 * Start value of the countdown; run() shows the notification and sound only while the
		 * counter still equals it.
		 */
		private final int acceptTimeout;

		private int counter;

		/**
		 * Set by cancel() so a run already scheduled by the timer returns without doing anything.
		 */
		private boolean cancelled;

		public int getCounter() {
			return counter;
		}

		public AcceptOrderActivityRunner(App app, Order order) {
			this.app = app;
			this.order = order;
			notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			soundManager = app.getSoundManager();

			// Timeout comes from preferences here; the other constructor takes it as an argument.
			acceptTimeout = app.getPreferences().getApplyOrderTimeout();
			counter = acceptTimeout;

			app.getEventBus().register(this);
		}

		public AcceptOrderActivityRunner(App app, Order order, int acceptTimeout) {
			this.app = app;
			this.order = order;
			notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			soundManager = app.getSoundManager();

			this.acceptTimeout = acceptTimeout;
			counter = acceptTimeout;

			app.getEventBus().register(this);
		}

		/**
		 * Any change of connection state ends the countdown.
		 */
		public void onEvent(SocketEvents.ConnectionStateEvent event) {
			cancel();
		}

		@Override
		public synchronized boolean cancel() {
			cancelled = true;
			app.getEventBus().unregister(this);
			notificationManager.cancel(TAG, order.orderId);
			soundManager.stop();
			counter = 0;
			return super.cancel();
		}

		@Override
		public synchronized void run() {
			// The timer may still run the task once after cancel(), whose counter of 0 must not
			// time the order out.
			if (cancelled) {
				return;
			}
			// True only on the first run, so sound and notification start once.
			if (counter == acceptTimeout) {
				playSound();
				showNotification(order);
			}
			// Posts the current value, then decrements. With a timeout of 3 the posts are 3, 2, 1,
			// 0, after which the counter is -1 and a non-broadcast order is deleted, cancelled
			// with code -2 and the task stops.
			app.getEventBus().post(new OrderHandler.OrderRejectTickEvent(order.orderId, counter--));
			if (counter == -1 && order.kind != Order.Kind.BROADCAST) {
				order.delete();
				app.getClient().send(new CancelOrderPacket(order.orderId, (byte) -2));
				cancel();
			}
		}

		private void playSound() {
			this.soundManager.playPersonalOrderSound();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void showNotification(Order order) {
			// On O and later a notification needs a channel; creating one with an existing id is
			// allowed, so this runs on each call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel = new NotificationChannel("TxOrderNotificationChannelID", "TxOrderNotificationChannel", importance);
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationChannel.setLightColor(Color.BLUE);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			String text = order.address;
			Intent resultIntent = new Intent(app, AcceptOrderActivity.class);
			// The id is put as a long to match onCreate's getLongExtra; the SINGLE_TOP flag is set
			// on this intent as well.
			resultIntent.putExtra(EXTRA_ID, (long) order.orderId);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			// Request code 0 with FLAG_UPDATE_CURRENT means a later notification replaces the
			// extras of the earlier pending intent instead of creating a new one.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(app, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new NotificationCompat.Builder(app, "TxOrderNotificationChannelID")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(app.getString(R.string.order))
				.setTicker(text).setContentText(text)
				.setSubText(app.getPreferences().getCompany().name)
				.setWhen(order.date.getTime())
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setContentIntent(resultPendingIntent)
				.setFullScreenIntent(resultPendingIntent, true)
				.build();
			// Tagged with TAG and the order id, the same pair cancel() uses to remove it.
			notificationManager.notify(TAG, order.orderId, notification);
		}

		public void onEvent(MainService.StopEvent event) {
			cancel();
		}

		/**
		 * Only a FinishEvent for this task's order cancels it; the activity posts one from
		 * finish().
		 */
		public void onEvent(FinishEvent event) {
			if (event.getOrderId() == order.orderId)
				cancel();
		}

	}

	/**
	 * Posted by the activity's finish() with its order id so the matching timer task can stop.
	 */
	public static class FinishEvent {

		public FinishEvent(long orderId) {
			this.orderId = orderId;
		}

		public long getOrderId() {
			return orderId;
		}

		private long orderId;

	}

}
