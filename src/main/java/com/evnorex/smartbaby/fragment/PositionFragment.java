/*
 * Shows children's watch positions on a map: a row of head pictures, the chosen child's current
 * position with its address, and one day's track replayed along a seek bar. Tapping a head posts a
 * curpos_get command, places a head-on-pin marker and starts an async reverse geocode whose
 * callback fills the address and time labels. Picking a past day in the month calendar posts
 * track_get, stores the points in trackList and starts replay. During replay a Runnable, a Handler
 * and the seek bar listener take turns to step the progress and redraw the line. One instance is
 * kept in a static field and its inflated layout is reused, so onResume resets the map, player and
 * labels each time the page returns.
 */
package com.evnorex.smartbaby.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.WatchCommand;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.im.contact.presenter.customview.Util;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.view.adapter.CalendarAdapter;
import com.evnorex.smartbaby.view.customview.circle.meg7.widget.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location source, location listener, marker and info-window handler and position
 * update listener, so every map callback lands on this one object and works on its shared fields.
 */
public class PositionFragment extends Fragment implements LocationSource,
		AMapLocationListener, AMap.OnMapClickListener, AMap.InfoWindowAdapter,
		AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener, AMap.OnMapLoadedListener,
		PositionUpdateListener {
	public static final int POSITION = 0;
	/**
	 * The one instance that newInstance hands out; onDestroy sets it back to null so the next call
	 * builds a new page with a new map.
	 */
	private static PositionFragment fragment = null;
	/**
	 * Static, like jumpYear, so both outlive any one instance, and initUI builds the first
	 * calendar page from whatever offsets were left.
	 */
	private static int jumpMonth = 0; // 每次滑动，增加或减去一个月,默认为0（即显示当前月）
	private static int jumpYear = 0; // 年份偏移,默认为0(即当前年)
	private AMap aMap;
	private View mapLayout;
	private GeocodeSearch geocoderSearch;
	private MapView mapView;
	/**
	 * Given by the map in activate and cleared in deactivate; onLocationChanged forwards fixes to
	 * it only while it is set.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private Marker mGPSMarker;
	/**
	 * Filled by the reverse-geocode callback from the formatted address.
	 */
	private String addressName = "";
	/**
	 * Time of the last fetched position, formatted as yyyy-MM-dd HH:mm; it is written before the
	 * geocode query starts so the callback can show it beside the address.
	 */
	private String timeSave = "";
	private TextView placeText;
	private TextView timeText;
	private TextView title_text_id;
	private RelativeLayout rl_transer_layout;
	private RelativeLayout ll_calendar;
	private ImageButton btnPlay;
	private TextView currentMonth;// 显示月份
	private TextView currentYear;// 显示年份

	private ImageView iv_last_month;// 上月切换按钮
	private ImageView iv_next_month;// 下月切换按钮
	private CircleImageView iv_baby_first_location;// 第一个宝贝头像
	private CircleImageView iv_imageView;
	private String firstBabyPhone;
	private CircleImageView ciView;
	private WatchCommand watchCommand;

	private CalendarAdapter calV = null; // 日历适配器
	private ViewFlipper flipper = null;// 日历面板
	private GridView gridView = null;
	/**
	 * Set once by the constructor from today's date; month_c keeps the 1-based month of the
	 * formatted string.
	 */
	private int year_c = 0;// 当前年份
	private int month_c = 0;// 当前月份
	private int day_c = 0;// 当前日期
	private String currentDate = "";// 当前日期
	/**
	 * Set only by a tap on a head in the list; onResume resets it to null, and the calendar
	 * fetches no track until a head is tapped again.
	 */
	private Child currentChild = null;
	/**
	 * Nothing in the class assigns it after this, so the arrow buttons always pass 0 and the new
	 * calendar page goes in at index 1.
	 */
	private int gvFlag = 0; // 每次添加gridview到viewflipper中时给的标记
	/**
	 * Replaced by each fetched position in getBabyLocation before the camera and marker use it.
	 */
	private LatLng babyInitWuhan = new LatLng(30.58590826, 114.29901123);// 武汉中心

	private TextView currentClickDay = null;
	/**
	 * Keyed by the child's phone; jumpToLocation moves an existing marker instead of adding a
	 * second one, and getBabyLocation empties this map together with the map view.
	 */
	private Map<String, Marker> childMarker = new HashMap<String, Marker>();
	/**
	 * The whole fetched track in server order; trackListPath is the prefix of it drawn so far and
	 * is rebuilt from index 0 on every seek change.
	 */
	private ArrayList<ReplayTrack> trackList = new ArrayList<ReplayTrack>();
	private ArrayList<ReplayTrack> trackListPath = new ArrayList<ReplayTrack>();
	private SeekBar playSeekBar = null;

	/**
	 * Replay clock: backPlay posts runnable here, the runnable sends message 1 to handler, and
	 * handler posts the runnable again after 500 ms until the bar is full.
	 */
	private Handler timer = new Handler();
	private Runnable runnable = null;
	/**
	 * Replay markers reused by drawLine through setPosition; showTracks removes and nulls them
	 * before a new replay starts.
	 */
	private Marker currentMarker = null;
	private Marker startMarker = null;
	private Marker endMarker = null;
	/**
	 * Kept so that a map tap can hide the info window of the marker tapped last.
	 */
	private Marker currentClickMarker= null;
	private Polyline polyline = null;

	/**
	 * Keys of head pictures loaded through ImUtils; onPause passes them to clearCacheImage and
	 * onResume starts a new list.
	 */
	private ArrayList<String> imageKeysList = new ArrayList<String>();
	private Bitmap markerHead;
	/**
	 * The button's tag holds the action of its next tap: true starts replay, false stops it, and
	 * backPlay stores the opposite of what it has just done.
	 */
	private View.OnClickListener onPlayClick = new View.OnClickListener() {
		public void onClick(View v) {

			boolean play = Boolean.parseBoolean(v.getTag().toString());
			backPlay(play);
		}
	};
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Message 1 is one replay step: progress rises by one and onProgressChanged redraws.
			// At the maximum replay stops instead of posting again. For example, 40 points give a
			// maximum of 40, so 40 steps 500 ms apart follow the first 100 ms delay.
			if (msg.what == 1) {

				int curpro = playSeekBar.getProgress();
				if (curpro != playSeekBar.getMax()) {
					playSeekBar.setProgress(curpro + 1);
					timer.postDelayed(runnable, 500);
				} else {

					backPlay(false);
				}
			}
		}
	};

	/**
	 * 监听滑动条
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {

			// Rebuilt from scratch each time: with progress 5 it holds trackList entries 0 to 4,
			// and drawLine puts the current marker on entry 4.
			trackListPath.clear();

			int current = seekBar.getProgress();
			if (current != 0) {

				if (trackList.size() > 0) {

					for (int i = 0; i < current; i++) {
						trackListPath.add(trackList.get(i));
					}
					drawLine(trackListPath, current);
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// Runs both for user drags and for the handler's setProgress calls, so replay and
		// scrubbing draw through the same code; progress 0 draws nothing and leaves the map as it
		// was.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			trackListPath.clear();

			if (progress != 0) {
				for (int i = 0; i < progress; i++) {
					trackListPath.add(trackList.get(i));
				}

				if (trackListPath.size() > 0) {
					drawLine(trackListPath, progress);
				}
			}
		}
	};

	/**
	 * Reads today's date once; splitting the yyyy-MM-dd text at '-' gives the year, the month as 1
	 * to 12 and the day.
	 */
	public PositionFragment() {
		Date date = new Date();// 获取当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		currentDate = sdf.format(date); // 当期日期
		year_c = Integer.parseInt(currentDate.split("-")[0]);
		month_c = Integer.parseInt(currentDate.split("-")[1]);
		day_c = Integer.parseInt(currentDate.split("-")[2]);
	}

	/**
	 * The children have arrived (RightFragment): the page shows them as the menu does. The map
	 * is left as it is.
	 */
	public static void refreshBabys() {
		if (fragment != null && fragment.mapLayout != null) {
			fragment.loadBabys(fragment.mapLayout);
		}
	}

	/**
	 * Creates the shared instance lazily with double-checked locking on a class object; every
	 * caller gets the same fragment until onDestroy clears the field.
	 */
	public static Fragment newInstance() {
		if (fragment == null) {
			synchronized (MapFragment.class) {
				if (fragment == null) {
					fragment = new PositionFragment();
				}
			}
		}

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated and wired only on the first call. Later calls return the same
		// view tree, first detaching it from its old parent, because a view can have only one
		// parent.
		if (mapLayout == null) {
			Log.i("sys", "MF onCreateView() null");
			mapLayout = inflater.inflate(R.layout.position_layout, container,
					false);
			mapView = (MapView) mapLayout.findViewById(R.id.map);
			mapView.onCreate(savedInstanceState);
			// Order matters: initUI builds calV, which initEvent reads for the header; init needs
			// the MapView after its onCreate; loadBabys needs iv_baby_first_location found by
			// initUI.
			initUI();
			initEvent();
			init();
			loadBabys(mapLayout);
		} else {

			if (mapLayout.getParent() != null) {
				((ViewGroup) mapLayout.getParent()).removeView(mapLayout);
			}
		}

		return mapLayout;
	}

	private void initUI() {
		geocoderSearch = new GeocodeSearch(getActivity());
		placeText = (TextView) mapLayout.findViewById(R.id.placeText);
		timeText = (TextView) mapLayout.findViewById(R.id.timeText);
		title_text_id = (TextView) mapLayout.findViewById(R.id.title_text_id);
		rl_transer_layout = (RelativeLayout) mapLayout.findViewById(R.id.rl_transer_layout);
		ll_calendar = (RelativeLayout) mapLayout.findViewById(R.id.ll_calendar);
		btnPlay = (ImageButton) mapLayout.findViewById(R.id.btnPlay);
		currentMonth = (TextView) mapLayout.findViewById(R.id.currentMonth); // 显示月份
		currentYear = (TextView) mapLayout.findViewById(R.id.currentYear);
		iv_last_month = (ImageView) mapLayout.findViewById(R.id.iv_last_month);
		iv_next_month = (ImageView) mapLayout.findViewById(R.id.iv_next_month);
		iv_baby_first_location = (CircleImageView) mapLayout.findViewById(R.id.iv_baby_first_location);
		iv_imageView = (CircleImageView)mapLayout.findViewById(R.id.iv_imageView);
		// Must exist before addGridView runs, because the grid's touch listener forwards every
		// event to it.
		gestureDetector = new GestureDetector(getActivity(),
				new MyGestureListener());
		flipper = (ViewFlipper) mapLayout.findViewById(R.id.flipper);
		flipper.removeAllViews();
		// The first page is built from the static offsets, so it opens on the month last shown.
		calV = new CalendarAdapter(getActivity(), getActivity().getResources(),
				jumpMonth, jumpYear, year_c, month_c, day_c);
		addGridView(); // 添加一个gridView
		gridView.setAdapter(calV);
		flipper.addView(gridView, 0);

		// 播放器UI
		playSeekBar = (SeekBar) mapLayout.findViewById(R.id.seekBar);
		playSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		ImageButton playButton = (ImageButton) mapLayout.findViewById(R.id.btnPlay);
		// Tag true means the first tap starts replay (see onPlayClick).
		playButton.setTag(true);
		playButton.setOnClickListener(onPlayClick);
		watchCommand = new WatchCommand();

		// Only posts message 1, so each replay step runs in handler on the thread that created it.
		runnable = new Runnable() {

			public void run() {

				handler.sendMessage(Message.obtain(handler, 1));
			}
		};

	}

	private void initEvent() {
		// 地址位置查询
		geocoderSearch
				.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					public void onRegeocodeSearched(RegeocodeResult result,
							int rCode) {

						// Code 0 is taken as success; any other code, or a result without a
						// formatted address, leaves both labels as they were.
						if (rCode == 0) {
							if (result != null
									&& result.getRegeocodeAddress() != null
									&& result.getRegeocodeAddress()
											.getFormatAddress() != null) {
								addressName = result.getRegeocodeAddress()
										.getFormatAddress()
										+ "附近";
								placeText.setText("定位信息：" + addressName);
								timeText.setText("上次定位："+timeSave);
							} 
						}
					}

					public void onGeocodeSearched(GeocodeResult result, int rCode) {
					}
				});
		title_text_id.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each title tap flips the title's selected state and the calendar's visibility
				// together and switches the title text; rl_transer_layout toggles only the
				// calendar.
				boolean flag = title_text_id.isSelected();
				title_text_id.setSelected(!flag);
				if (ll_calendar.getVisibility() == View.GONE) {
					title_text_id.setText("选择日期查询轨迹");
					ll_calendar.setVisibility(View.VISIBLE);
				} else {
					title_text_id.setText("当前位置/历史轨迹");
					ll_calendar.setVisibility(View.GONE);
				}
			}
		});
		rl_transer_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(ll_calendar.getVisibility() == View.GONE){
					ll_calendar.setVisibility(View.VISIBLE);
				}else {
					ll_calendar.setVisibility(View.GONE);
				}
				
			}
		});

		iv_baby_first_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the first stored child, set by loadBabys, or null when there is none.
				// This path leaves currentChild unchanged, so picking a day still needs a head to
				// have been tapped.
				Child child = (Child) v.getTag();
				if (child != null) {
					getBabyLocation(child, true);
				}
			}
		});

		// 上月监听器
		iv_last_month.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enterPrevMonth(gvFlag);
			}
		});

		// 下月监听器
		iv_next_month.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enterNextMonth(gvFlag);
			}
		});

		// Reads calV, so initUI must have run first.
		addMonthToTopTextView(currentMonth);
		addYearToTopTextView(currentYear);

	}

	/**
	 * 显示当前年份
	 * 
	 * @param view
	 */
	public void addYearToTopTextView(TextView view) {
		// Appends a tab after the year shown by the adapter.
		StringBuffer textDate = new StringBuffer();
		textDate.append(calV.getShowYear()).append("\t"); // 显示当前的年份
		view.setText(textDate);
	}

	/**
	 * 显示当前月份
	 * 
	 * @param view
	 */
	public void addMonthToTopTextView(TextView view) {
		StringBuffer textDate = new StringBuffer();
		textDate.append(calV.getShowMonth()).append("月").append("\t");
		view.setText(textDate);
	}

	/**
	 * 初始化地图和定位
	 */
	private void init() {
		// Only the first call wires the map; aMap lives on with the reused layout.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// Makes the map call activate and deactivate on this fragment.
		aMap.setLocationSource(this);// 设置定位监听
		// map2d 5.x draws no blue dot without a style; SHOW leaves the camera to this screen
		aMap.setMyLocationStyle(new MyLocationStyle().myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW));
		UiSettings mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setMyLocationButtonEnabled(true);
		mUiSettings.setScaleControlsEnabled(false);
		aMap.setMyLocationEnabled(true);// 显示定位图层
		// 以最后已知的网络位置为中心
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// Centres the map on the last network fix the system knows, if any; without one the camera
		// stays where it was until a fix arrives.
		if (locationManager != null) {
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				LatLng latLng = new LatLng(location.getLatitude(),
						location.getLongitude());

				// CameraPosition takes target, zoom, tilt and bearing: zoom 16, tilt 0 and bearing
				// 30, the same view used for every later jump.
				aMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(latLng, 16, 0,
								30)));
			}
		}

		aMap.setOnMapLoadedListener(this);// 地图加载监听
		aMap.setOnMarkerClickListener(this);// marker单击事件
		aMap.setOnInfoWindowClickListener(this);// infowindow单击事件
		aMap.setInfoWindowAdapter(this);// infor设置样式事件
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view keeps its own state, which is saved together with the fragment's.
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back to the page clears the chosen child, stops replay, empties the track and
		// labels, hides the player, asks for location again, clears the map and redraws the heads.
		currentChild = null;
		// Receives onPositionRefresh only while resumed; onPause unregisters it.
		SmartBabyApplication.getInstance().setPositionUpdateListener(this);
		imageKeysList = new ArrayList<String>();
		title_text_id.setText("当前位置/历史轨迹");
		mapView.onResume();
		timer.removeCallbacks(runnable);
		trackList.clear();
		placeText.setText("");
		timeText.setText("");
		playSeekBar.setVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.INVISIBLE);
		requestLocationData();
		aMap.clear();
		loadBabys(mapLayout);
	}

	@Override
	public void onPause() {
		super.onPause();
		SmartBabyApplication.getInstance().setPositionUpdateListener(null);
		// Drops the head pictures cached while the page was shown, then pauses the map and stops
		// location updates.
		ImUtils.clearCacheImage(imageKeysList);
		mapView.onPause();
		deactivate();

	}

	/**
	 * The watch has reported a new position: fetch the shown child's position again, as a tap on
	 * its head does, but without asking the watch once more (that would report again).
	 */
	@Override
	public void onPositionRefresh() {
		if (currentChild != null) {
			getBabyLocation(currentChild, false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending replay step, which would otherwise touch the views of a destroyed
		// page.
		timer.removeCallbacks(runnable);
		if (mapView != null) {
			mapView.onDestroy();
		}
		fragment = null; // its map is gone: the next home screen gets a new page
	}

	/**
	 * The android.location callbacks do nothing; fixes come through the AMapLocation overload
	 * below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {

		// Only fixes with error code 0 reach the map's listener and move the camera, and only
		// while the map has activated this source.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点

				aMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(new LatLng(
								amapLocation.getLatitude(), amapLocation
										.getLongitude()), 16, 0, 30)));
			}
		}
	}

	private void updateLocation(double latitude, double longtitude) {
		if (mGPSMarker != null) {
		}
	}

	@Override
	public void deactivate() {
		// Stops and frees the location proxy; requestLocationData makes a new one on the next
		// activate or onResume.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		requestLocationData();
	}

	@SuppressWarnings("deprecation")
	private void requestLocationData() {
		// Reuses the proxy until deactivate destroys it, then asks the lbs provider for repeated
		// fixes at most every 60 000 ms or after 15 metres.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy
					.getInstance(getActivity());
		}
		// "lbs"：高德网络定位
		mAMapLocationManager.requestLocationData(
				"lbs", 60 * 1000, 15, this);
	}

	/**
	 * 对marker标注点点击响应事件
	 */
	public boolean onMarkerClick(final Marker marker) {
		// Returning false lets the map also carry out its default handling for the tap.
		currentClickMarker = marker;
		marker.showInfoWindow();
		return false;
	}

	@Override
	public void onMapLoaded() {
	}

	/**
	 * 自定义Marker弹出的Info窗口
	 */
	@SuppressWarnings("deprecation")
	public View getInfoWindow(final Marker marker) {
		// Builds the whole popup from baby_infowindow; its share button sends the same link as
		// onInfoWindowClick.
		View infoWindow = View.inflate(getActivity().getApplicationContext(),
				R.layout.baby_infowindow, null);

		Button sharePosition = (Button) infoWindow
				.findViewById(R.id.bt_sharePosition);
		sharePosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LatLng latLng = marker.getPosition();
				// Longitude comes first in the pair, the order the static map URL takes; the same
				// pair is both the centre and the marker point.
				String pos = latLng.longitude + "," + latLng.latitude;
				String shareUrl = String
						.format("http://restapi.amap.com/v3/staticmap?location=%s&zoom=12&markers=mid,,A:%s&key=YOUR_AMAP_KEY",
								pos, pos);
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_SUBJECT, "分享位置");
				it.putExtra(Intent.EXTRA_TEXT, shareUrl);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(it, "选择要分享到..."));
			}
		});
		return infoWindow;
	}

	@Override
	public View getInfoContents(final Marker marker) {

		View infoWindow = View.inflate(getActivity().getApplicationContext(),
				R.layout.baby_infowindow, null);

		Button sharePosition = (Button) infoWindow
				.findViewById(R.id.bt_sharePosition);
		sharePosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LatLng latLng = marker.getPosition();
				String pos = latLng.longitude + "," + latLng.latitude;
				String shareUrl = String
						.format("http://restapi.amap.com/v3/staticmap?location=%s&zoom=12&markers=mid,,A:%s&key=YOUR_AMAP_KEY",
								pos, pos);
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_SUBJECT, "分享位置");
				it.putExtra(Intent.EXTRA_TEXT, shareUrl);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(it, "选择要分享到..."));
			}
		});
		return infoWindow;
	}

	/**
	 * 监听点击infowindow窗口事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

		// A tap anywhere on the window shares the marker's position as a static map link through
		// the system chooser.
		LatLng latLng = marker.getPosition();
		String pos = latLng.longitude + "," + latLng.latitude;
		String shareUrl = String
				.format("http://restapi.amap.com/v3/staticmap?location=%s&zoom=12&markers=mid,,A:%s&key=YOUR_AMAP_KEY",
						pos, pos);
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, "分享位置");
		it.putExtra(Intent.EXTRA_TEXT, shareUrl);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(it, "选择要分享到..."));
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// A map tap closes the calendar and the popup of the last tapped marker.
		ll_calendar.setVisibility(View.GONE);
		if (currentClickMarker != null)
			currentClickMarker.hideInfoWindow();
	}

	// 向左滑动.翻页 , 跳转到下一页
	private void enterNextMonth(int gvFlag) {
		// Builds a grid for the following month, animates the flipper to it and drops the old grid
		// at index 0, so the flipper keeps a single page.
		addGridView(); // 添加一个gridView
		jumpMonth++; // 下一个月

		calV = new CalendarAdapter(getActivity(), getActivity().getResources(),
				jumpMonth, jumpYear, year_c, month_c, day_c);
		gridView.setAdapter(calV);
		addMonthToTopTextView(currentMonth); // 移动到下一月后，将当前月显示在头标题中
		addYearToTopTextView(currentYear);

		// With gvFlag 0 the new grid lands at index 1, right after the page shown.
		flipper.addView(gridView, gvFlag + 1);

		flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0);
	}

	// 向右滑动，跳转到上一页
	private void enterPrevMonth(int gvFlag) {
		// Same as enterNextMonth but one month back, with the right-hand animations.
		addGridView(); // 添加一个gridView
		jumpMonth--; // 上一个月

		calV = new CalendarAdapter(getActivity(), getActivity().getResources(),
				jumpMonth, jumpYear, year_c, month_c, day_c);
		gridView.setAdapter(calV);
		addMonthToTopTextView(currentMonth); // 移动到上一月后，将当前月显示在头标题中
		addYearToTopTextView(currentYear);

		flipper.addView(gridView, gvFlag + 1);

		flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_right_out));
		// From the only old page at index 0, showPrevious wraps round to the new grid at index 1;
		// removing index 0 then leaves just the new grid.
		flipper.showPrevious();
		flipper.removeViewAt(0);
	}

	/**
	 * 添加GridView
	 */
	private void addGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// 取得屏幕的宽度和高度
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int Width = display.getWidth();
		int Height = display.getHeight();

		gridView = new GridView(getActivity());

		gridView.setNumColumns(7); // 设置每行显示多少个数据
		gridView.setColumnWidth(30); // 每列的宽度

		if (Width == 720 && Height == 1280) {
			gridView.setColumnWidth(30); // 每列的宽度
		}
		gridView.setGravity(Gravity.CENTER_VERTICAL); // 位置居中
		// A colour of 0 is fully transparent, so a selected cell draws no highlight.
		gridView.setSelector(new ColorDrawable(0));// 去掉GridView选中时的背景颜色
		gridView.setVerticalSpacing(0); // 垂直间隔
		gridView.setHorizontalSpacing(0); // 水平间隔
		gridView.setOnTouchListener(new View.OnTouchListener() {
			// 将gridview中的触摸事件回传给gestureDetector

			@Override
			public boolean onTouch(View v, MotionEvent event) {// 当触屏的时候，会调用这个方法
				// Hands every touch to the detector, whose onFling switches the month.
				return gestureDetector.onTouchEvent(event);
			}
		});

		// 点击屏幕后。记录点击的日期，与当前天的日期进行对比，如果大于，提示：超出当前天的日期
		// 否则查询该宝贝当天的轨迹
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only cells with startPosition - 7 <= position <= endPosition - 7 are handled;
				// with startPosition 10 and endPosition 40, taps on cells 3 to 33 go on and the
				// rest do nothing.
				int startPosition = calV.getStartPositon();
				int endPosition = calV.getEndPosition();
				if (startPosition <= position + 7
						&& position <= endPosition - 7) {
					// The cell text before its first '.' is the day number.
					String scheduleDay = calV.getDateByClickItem(position)
							.split("\\.")[0]; // 这一天的阳历
					String scheduleYear = calV.getShowYear();
					String scheduleMonth = calV.getShowMonth();
					ll_calendar.setVisibility(View.GONE);
					int year = Integer.parseInt(scheduleYear);
					int month = Integer.parseInt(scheduleMonth);
					int day = Integer.parseInt(scheduleDay);

					String clickDay = scheduleYear + "-" + scheduleMonth + "-"
							+ scheduleDay;

					// The clone keeps the current time of day and only the date is changed, so
					// today compares equal and is allowed, while tomorrow compares greater and is
					// refused.
					Calendar currentCalendar = Calendar.getInstance();

					Calendar clickCalendar = (Calendar) currentCalendar.clone();
					clickCalendar.set(year, month - 1, day);

					if (clickCalendar.compareTo(currentCalendar) > 0) {
						Alert.show(getActivity(), "提示",
								"点击日期大于当前日期，无轨迹数据。");
					} else {
						if (currentChild == null) {
							Alert.show(getActivity(), "提示", "请选择一个宝贝");
						} else {
							title_text_id.setText(clickDay);
							// The month is 1-based here; getTrack subtracts one for Calendar.
							getTrack(currentChild, year, month, day);
						}
					}
				}
			}
		});

		gridView.setLayoutParams(params);
	}

	/**
	 * Fetches the image with a blocking HTTP GET and decodes it only on status 200; any other
	 * status, an empty body or an I/O error gives null. The body is buffered fully before
	 * decoding.
	 */
	public Bitmap loadImageFromUrl(String imgurl) {
		Bitmap bm = null;
		InputStream is = null;
		try {
			HttpGet get = new HttpGet(imgurl);
			HttpClient cilent = new DefaultHttpClient();
			HttpResponse resp = cilent.execute(get);
			if (resp.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = resp.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				is = bufHttpEntity.getContent();
				if (is != null) {
					bm = BitmapFactory.decodeStream(is);
					is.close();
				}

			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * One track point: its position and its time in milliseconds since the epoch.
	 */
	private class ReplayTrack {

		private LatLng latLng;
		private Long time;

		public void setLatLng(LatLng latLng) {

			this.latLng = latLng;
		}

		public LatLng getLatLng() {

			return this.latLng;
		}

		public Long getTime() {
			return time;
		}

		public void setTime(Long time) {
			this.time = time;
		}
	}

	/**
	 * 获取某一天的轨迹
	 * 
	 * @param child
	 * @param year
	 * @param month
	 * @param day
	 */
	private void getTrack(Child child, int year, int month, int day) {
		String s = "{" + "\"cmd\": \"track_get\","
				+ "\"data\": {\"phone\": [" + child.getPhone() + "]}}";

		if (child != null) {

			// Stops replay and wipes the old track and everything drawn before the request, so the
			// map stays empty until a reply is handled.
			timer.removeCallbacks(runnable);
			trackList.clear();
			trackListPath.clear();
			aMap.clear();

			Map<String, Object> cmd = new HashMap<String, Object>();
			cmd.put("cmd", "track_get");

			Map<String, Object> cmdData = new HashMap<String, Object>();
			// The phone is parsed to a long so the JSON carries a number; a phone with non-digits
			// throws NumberFormatException here.
			cmdData.put("phone", Long.parseLong(child.getPhone()));

			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, day);
			// Calendar months are 0-based, hence month - 1; month 3, day 7 gives a date ending in
			// 0307.
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
			final String today = sf.format(calendar.getTime());
			cmdData.put("date", today);
			cmd.put("data", cmdData);
			String data = JsonUtils.toJson(cmd);
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", data);

			// Posts the JSON as the data form field; the listener runs once with either the parsed
			// reply or an error text.
			CommandHttpRequest.sendRequest(
					"http://203.0.113.10:5888/appop", params,
					new OnCommandResponseListener() {
						@Override
						public void onSuceess(JSONObject response) {

							try {
								JSONObject data = response.getJSONObject("data");
								JSONArray jsonArray = data.getJSONArray("geos");
								// An empty geos array shows the no-data notice.
								if (jsonArray.length() == 0) {
									noData();
								}

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject geo = jsonArray.getJSONObject(i);
									// Coordinates arrive as integers scaled by 100 000, so lat
									// 3058590 becomes 30.5859; time comes in seconds and is
									// multiplied by 1000 into milliseconds.
									LatLng latLng = new LatLng(geo
											.getDouble("lat") / 100000.0d,
											geo.getDouble("lng") / 100000.0d);

									long time = geo.getLong("time") * 1000;
									ReplayTrack track = new ReplayTrack();
									track.setLatLng(latLng);
									track.setTime(time);
									trackList.add(track);
								}
								showTracks(trackList);
							} catch (JSONException e) {
								e.printStackTrace();
								noData();
							}
						}

						@Override
						public void onError(String err) {
							Alert.show(getActivity(), "获取当前位置信息!", "网络异常！");
						}

					});
		}
	}

	/**
	 * Shows the no-data notice and puts back the default title that the day tap had replaced with
	 * the date.
	 */
	private void noData() {
		Alert.show(getActivity(), "提示", "当天无轨迹数据");
		title_text_id.setText("当前位置/历史轨迹");
	}
	
	private void showTracks(ArrayList<ReplayTrack> tracks) {

		// Slides the player box down from one own height above its place over 500 ms.
		Animation mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500);

		RelativeLayout playBox = (RelativeLayout) mapLayout.findViewById(R.id.playBox);
		playBox.startAnimation(mShowAction);
		playBox.setVisibility(View.VISIBLE);

		// The replay markers are removed and nulled so drawLine makes new ones on the cleared map
		// instead of moving removed markers.
		if (currentMarker != null) {
			currentMarker.remove();
			currentMarker = null;
		}

		if (startMarker != null) {
			startMarker.remove();
			startMarker = null;
		}

		if (endMarker != null) {
			endMarker.remove();
			endMarker = null;
		}

		aMap.clear();
		timer.removeCallbacks(runnable);

		SeekBar seekBar = (SeekBar) mapLayout.findViewById(R.id.seekBar);
		// Progress 0 and maximum equal to the point count: each step adds one point, so the last
		// step draws the full track and the end marker.
		seekBar.setProgress(0);
		seekBar.setMax(tracks.size());

		trackListPath.addAll(trackList);
		// Replay starts at once, with the first step after 100 ms.
		backPlay(true);
	}

	/**
	 * 计算轨迹总长度并以千米打印
	 * 
	 * @param lines
	 */
	private void initLine(ArrayList<LatLng> lines) {

		// Sums the metre distances between neighbouring points and logs the total divided by 1000.
		int f = 0;
		for (int i = 0; i < lines.size() - 1; i++) {
			f += AMapUtils.calculateLineDistance(lines.get(i), lines.get(i + 1));
		}
		Log.i("float", String.valueOf(f / 1000));

	}

	/**
	 * 画轨迹线
	 * 
	 * @param list
	 * @param current
	 */
	private void drawLine(ArrayList<ReplayTrack> list, int current) {

		// Expects current from 1 to trackList.size(). The start marker goes on the first point,
		// the current marker on point current - 1, and the end marker only once list covers the
		// whole track. With 10 points and current 4, the line runs through 4 points and the
		// current marker sits on index 3.
		if (trackList.size() != 0) {
			ReplayTrack replayStart = trackList.get(0);
			if (startMarker == null) {

				startMarker = addMarker(replayStart.getLatLng(), "起点",
						R.drawable.start);
			} else {

				startMarker.setPosition(replayStart.getLatLng());
			}

			ReplayTrack replayEnd = trackList.get(trackList.size() - 1);
			ReplayTrack replayCurrent = trackList.get(current - 1);

			if (currentMarker == null) {
				currentMarker = addMarker(replayCurrent.getLatLng(), "当前",
						R.drawable.man);
			} else {
				currentMarker.setPosition(replayCurrent.getLatLng());
			}

			PolylineOptions polylineOptions = new PolylineOptions()
					.addAll(getReplayLatLng(list))
					.color(Color.rgb(9, 129, 240)).width(6);
			// Removes the previous line so that only one is shown.
			if (polyline != null)
				polyline.remove();
			polyline = aMap.addPolyline(polylineOptions);
			if (list.size() == trackList.size()) {
				if (endMarker == null) {
					endMarker = addMarker(replayEnd.getLatLng(), "终点",
							R.drawable.end);
				} else {
					endMarker.setPosition(replayEnd.getLatLng());
				}

			}
		}
	}

	private ArrayList<LatLng> getReplayLatLng(ArrayList<ReplayTrack> list) {

		ArrayList<LatLng> mList = new ArrayList<LatLng>();
		for (ReplayTrack e : list) {
			mList.add(e.getLatLng());
		}
		return mList;
	}

	/**
	 * Anchor 0.5, 0.5 centres the icon on the point.
	 */
	private Marker addMarker(LatLng latLng, String title, int resId) {

		return aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.position(latLng).title(title)
				.icon(BitmapDescriptorFactory.fromResource(resId)));
	}

	/**
	 * 轨迹回放
	 * 
	 * @param play
	 */
	private void backPlay(boolean play) {

		// Shows the player either way. Starting a finished replay first rewinds to 0 so the
		// handler can step again.
		playSeekBar.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.VISIBLE);
		btnPlay.setTag(!play);

		if (play) {
			btnPlay.setImageResource(R.drawable.pauseicon);
			if (playSeekBar.getProgress() == playSeekBar.getMax()) {
				playSeekBar.setProgress(0);
			}

			timer.postDelayed(runnable, 100);
		} else {

			btnPlay.setImageResource(R.drawable.playicon);
			timer.removeCallbacks(runnable);
		}
	}

	/**
	 * If the application's current child has no phone, the last stored child becomes current; a
	 * database error leaves it unchanged.
	 */
	private String getBabyFirstPhone() {

		if (StringUtils.isEmpty(SmartBabyApplication.getInstance()
				.getCurrentChild().getPhone())) {

			try {

				Dao<Child, String> dao = SmartBabyApplication.getInstance()
						.getHelper().getChildDataDao();
				List<Child> list = dao.queryForAll();

				if (list.size() > 0) {
					SmartBabyApplication.getInstance().setCurrentChild(
							list.get(list.size() - 1));
				}
			} catch (SQLException e) {

			}
		}
		return SmartBabyApplication.getInstance().getCurrentChild().getPhone();
	}

	/**
	 * 加载宝贝列表
	 * 
	 * @param view
	 */
	private void loadBabys(View view) {

		try {

			LinearLayout babyContent = (LinearLayout) view
					.findViewById(R.id.babyList);
			// Rebuilt from scratch, so repeated calls from onResume or refreshBabys never show a
			// head twice.
			babyContent.removeAllViews();

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.topMargin = 100;
			layoutParams.rightMargin = 10;

			Dao<Child, String> dao = SmartBabyApplication.getInstance()
					.getHelper().getChildDataDao();
			List<Child> list = dao.queryForAll();
			// Later read by the first-location button's listener.
			iv_baby_first_location.setTag(list.isEmpty() ? null : list.get(0));
			int top = 300;
			for (Child child : list) {

				loadBabysUI(babyContent, top, child);
				top += 200;
			}
		} catch (SQLException e) {
			// Errors are only logged; the list stays as emptied.
			Log.e("loadBabys", "loadBabys_error");
		} catch (Exception e) {
			Log.e("Cursor", "Cursor_error");
		}
	}

	private void loadBabysUI(final LinearLayout view, int top, final Child child) {
		// Must be set before getHeadBitmap, which reads this view's drawable.
		ciView = new CircleImageView(getActivity());
		// A square of 50 dp, converted to pixels for this screen.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				Util.dpToPx(getResources(), 50), Util.dpToPx(getResources(), 50));
		layoutParams.gravity = Gravity.RIGHT;
		ciView.setLayoutParams(layoutParams);
		ciView.setImageBitmap(getHeadBitmap(child));
		
		ciView.setTag(child);
		// The tap makes the child current, which lets the calendar fetch its tracks, resets the
		// title and fetches the position with push.
		ciView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Child child = (Child) v.getTag();
				currentChild = child;
				title_text_id.setText("当前位置/历史轨迹");
				getBabyLocation(child, true);
			}
		});
		view.addView(ciView);

		TextView babyName = new TextView(getActivity());
		FrameLayout.LayoutParams tvLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		tvLayoutParams.gravity = Gravity.RIGHT;

		babyName.setLayoutParams(tvLayoutParams);
		babyName.setTextColor(Color.BLUE);
		String nickName = child.getName();
		// Names longer than 4 characters are cut to 4 plus an ellipsis: Alexander becomes Alex….
		if (nickName.length() > 4) {
			nickName = nickName.substring(0, 4) + "…";
		}
		babyName.setText(nickName);
		view.addView(babyName);
	}

	/**
	 * Hides the player, clears all markers and posts curpos_get for the child; with sendPush the
	 * data object also carries "push": 1.
	 */
	private void getBabyLocation(final Child child, final boolean sendPush) {

		Animation mHiddenAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		mHiddenAction.setDuration(500);

		RelativeLayout playBox = (RelativeLayout) mapLayout
				.findViewById(R.id.playBox);
		playBox.setAnimation(mHiddenAction);
		playBox.setVisibility(View.GONE);

		childMarker.clear();
		aMap.clear();

		// The phone goes raw into a JSON array, giving for example {"cmd": "curpos_get","data":
		// {"phone": [13800000000],"push": 1 }}.
		final String data = "{"
				+ "\"cmd\": \"curpos_get\","
				+ "\"data\": {\"phone\": ["
				+ child.getPhone()
				+ "]"
				+ (sendPush ? ",\"push\": 1 " : "")
				+ "}" + "}";

		Map<String, String> params = new HashMap<String, String>();
		params.put("data", data);
		Toast.makeText(getActivity(), "正在定位" + child.getName() + "的位置", Toast.LENGTH_SHORT).show();
		CommandHttpRequest.sendRequest("http://203.0.113.10:5888/appop",
				params, new OnCommandResponseListener() {
					@Override
					public void onSuceess(JSONObject response) {

						try {
							JSONObject data = response.getJSONObject("data");
							// Scaled like the track points: divided by 100 000 into degrees, and
							// time from seconds into milliseconds.
							Double lat = data.getDouble("lat") / 100000.0d;
							Double lng = data.getDouble("lng") / 100000.0d;
							Date date = new Date(data.getLong("time") * 1000);
							SimpleDateFormat sf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							// Set before the geocode query starts so that its callback can show
							// it.
							timeSave = sf.format(date);

							// A coordinate of exactly 0 counts as no fix: both labels then show
							// the child's name with the no-data text, and no marker is placed.
							if (!lat.equals(0.0) && !lng.equals(0.0)) {
								lat = lat + new Double(0.0001);
								lng = lng + new Double(0.00003);

								babyInitWuhan = new LatLng(lat, lng);
								// 根据经纬度，查询中文名称
								LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
								// Searches within 100 m in the map's own coordinate system; the
								// result comes back in onRegeocodeSearched.
								RegeocodeQuery query = new RegeocodeQuery(latLonPoint,
										100, GeocodeSearch.AMAP);
								geocoderSearch.getFromLocationAsyn(query);

								// Stops replay and forgets the track, since the map now shows a
								// current position.
								timer.removeCallbacks(runnable);
								trackList.clear();
								jumpToLocation(babyInitWuhan, child);
							} else {
								placeText.setText(child.getName()+" 无定位数据");
								timeText.setText(child.getName()+" 无定位数据");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String err) {
						Alert.show(getActivity(), "获取当前位置信息!", "网络异常！");
					}

				});
	}

	/**
	 * Moves the camera first, then moves the child's marker or adds a new draggable one made by
	 * getMarkerBitmap.
	 */
	private void jumpToLocation(LatLng babyPostion, Child child) {
		aMap.moveCamera(CameraUpdateFactory
				.newCameraPosition(new CameraPosition(babyPostion, 16, 0, 30)));

		String dataMapKey = child.getPhone();
		if (childMarker.containsKey(dataMapKey)) {
			Marker marker = childMarker.get(dataMapKey);
			marker.setPosition(babyPostion);
		} else {
			
			Bitmap bitmap = getMarkerBitmap(child); 
			MarkerOptions markerOptions = new MarkerOptions()
					.position(babyPostion)
					.title(child.getName())
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
					.draggable(true);
			Marker marker = aMap.addMarker(markerOptions);
			childMarker.put(dataMapKey, marker);
		}

	}

	/**
	 * 加载Marker的头像照片，添加成图片
	 * 
	 * @param child
	 */
	private Bitmap getSuperImage(Child child) {
		// Copies the pin into a mutable bitmap, paints a circle on it, then draws the head behind
		// the existing pixels (DST_OVER), centred by half the size difference: a 100x120 pin and
		// an 80x80 head give offsets 10 and 20.
		Bitmap bitmap1= BitmapFactory.decodeResource(getResources(),R.drawable.location).copy(Bitmap.Config.ARGB_8888, true);  
		Bitmap bitmap2= BitmapFactory.decodeFile(child.getHeadPath()); 
		
		Bitmap newBitmap = Bitmap.createBitmap(bitmap1);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint = new Paint();
		int w = bitmap1.getWidth(); 
		int h=bitmap1.getHeight();
		int w2 = bitmap2.getWidth(); 
		int h2 = bitmap2.getHeight();
		canvas.drawCircle(w/2, h/2, w/2, paint);
		
		Paint paint1 = new Paint();             
		paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));  
		canvas.drawBitmap(bitmap2, Math.abs(w-w2)/2, Math.abs(h-h2)/2, paint1);  
		canvas.save(Canvas.ALL_SAVE_FLAG);  
        canvas.restore(); 
        
        return newBitmap;  
	}

	/**
	 * Keeps only the part of the bitmap inside a circle of half the shorter side: 200x100 gives
	 * radius 50 at (100, 50), a 100-pixel disc inside a transparent 200x100 bitmap. SRC_IN draws
	 * the source only where the grey circle already is.
	 */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();

		int radius = 0;
		if (bitmap.getWidth() > bitmap.getHeight()) {
			radius = bitmap.getHeight() / 2;
		} else {
			radius = bitmap.getWidth() / 2;
		}

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Uses iv_imageView as a scratch view for the head and reads its drawable at once. When a
	 * downloaded picture arrives later, the Runnable rebuilds the icon of the marker found under
	 * the child's phone, but only while the fragment is added.
	 */
	private Bitmap getMarkerBitmap(final Child child) {
		// 获取屏幕参数
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Bitmap pin = BitmapFactory.decodeResource(getResources(),
				R.drawable.location).copy(Bitmap.Config.ARGB_8888, true);
		if (StringUtils.isEmpty(child.getHeadPath())) {
			ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_"
					+ child.getPhone() + ".png", iv_imageView, imageKeysList,
					R.drawable.default_head, R.drawable.default_head, new Runnable() {
						@Override
						public void run() {
							// the picture came after the marker was made from the default one:
							// make its icon again, now from the cache
							Marker marker = childMarker.get(child.getPhone());
							if (marker != null && isAdded()) {
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(child)));
							}
						}
					});
		} else {
			showHeadFile(iv_imageView, child.getHeadPath());
		}
		// Whatever iv_imageView shows at this moment becomes the head, rounded.
		markerHead = ((BitmapDrawable) iv_imageView.getDrawable()).getBitmap();
		markerHead = getRoundedCornerBitmap(markerHead);
		Drawable[] array = new Drawable[2];
		array[0] = new BitmapDrawable(pin);
		array[1] = new BitmapDrawable(markerHead);

      // The bottom inset scales with density, 70 × density / 3: 70 px at 3.0 and 46 px at 2.0. The
      // head is inset 4 px left and top, 6 px right and this much at the bottom, so it sits in the
      // pin's upper part.
      int bottom = (int) (70 * dm.density / 3);
		LayerDrawable la = new LayerDrawable(array);

		la.setLayerInset(0, 0, 0, 0, 0);
		la.setLayerInset(1, 4, 4, 6, bottom); 
		// The result has exactly the pin's size.
		Bitmap layered = Bitmap.createBitmap(pin.getWidth(),
				pin.getHeight(), Bitmap.Config.ARGB_8888);
		la.setBounds(0, 0, pin.getWidth(), pin.getHeight());
		la.draw(new Canvas(layered));

		return layered;
	}
	
	private Bitmap getHeadBitmap(Child child) {
		// 获取屏幕参数
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		
		Bitmap defaultHead = BitmapFactory.decodeResource(getResources(),
				R.drawable.default_head).copy(Bitmap.Config.ARGB_8888, true);
		if (StringUtils.isEmpty(child.getHeadPath())) {
			ImUtils.loadImageByVolley("http://203.0.113.10/head/userimg_"
					+ child.getPhone() + ".png", ciView, imageKeysList,
					R.drawable.default_head, R.drawable.default_head);
		} else {
			showHeadFile(ciView, child.getHeadPath());
		}
		// Whatever ciView shows now is drawn over the default head, at the default head's size.
		Bitmap shownHead = ((BitmapDrawable) ciView.getDrawable()).getBitmap();
		Drawable[] array = new Drawable[2];
		array[0] = new BitmapDrawable(defaultHead);
		array[1] = new BitmapDrawable(shownHead);

		int bottom = (int) (70 * dm.density / 3);
		LayerDrawable la = new LayerDrawable(array);
		la.setLayerInset(0, 0, 0, 0, 0);
		la.setLayerInset(0, 0, 0, 0, 0);
		Bitmap layered = Bitmap.createBitmap(defaultHead.getWidth(),
				defaultHead.getHeight(), Bitmap.Config.ARGB_8888);
		la.setBounds(0, 0, defaultHead.getWidth(), defaultHead.getHeight());
		la.draw(new Canvas(layered));

		return layered;
	}

	/** Shows the head picture at path in view, read scaled down and rounded; the default head when it can't be read. */
	private void showHeadFile(CircleImageView view, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outHeight without loading any pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		// The sample size is the height divided by 600 and truncated, at least 1: 1800 gives 3,
		// 1000 gives 1, and 500 gives 0, which becomes 1.
		int be = (int) (options.outHeight / (float) 600);
		if (be <= 0)
			be = 1;
		options.inSampleSize = be;
		Bitmap head = BitmapFactory.decodeFile(path, options);
		// A path that can't be decoded falls back to the default head.
		if (head == null) {
			view.setImageResource(R.drawable.default_head);
		} else {
			view.setImageBitmap(getRoundedCornerBitmap(head));
		}
	}
	/*
	 * 按比例缩放图片
	 */
	private Bitmap zoomImage(Bitmap bitmap, int newWidth, int newHeigth) {
		// 获取需要修改大小的Bitmap的宽和高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 获取缩放比例
		float scaleW = (float) newWidth / width;
		// Width and height scale separately, so the aspect can change: 200x100 to 100x100 uses 0.5
		// and 1.0.
		float scaleH = (float) newHeigth / height;
		Matrix m = new Matrix();
		m.postScale(scaleW, scaleH);
		// 获取新的bitmap
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m,
				true);
		return newBitmap;
	}
	

	/**
	 * 根据手势滑动，月份滚动
	 */
	private GestureDetector gestureDetector = null;

	/*
	 * 左右滑动，切换月份
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Horizontal travel of more than 120 px decides: leftward goes to the next month,
		 * rightward to the previous one, and anything shorter is left to other handlers.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			int gvFlag = 0;
			if (e1.getX() - e2.getX() > 120) {
				// 像左滑动
				enterNextMonth(gvFlag);
				return true;
			} else if (e1.getX() - e2.getX() < -120) {
				// 向右滑动
				enterPrevMonth(gvFlag);
				return true;
			}

			return false;
		}
	}

}
