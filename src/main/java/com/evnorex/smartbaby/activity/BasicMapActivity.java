/*
 * Lets the user draw a polygon fence on an AMap 2D map by tapping points, closes it by tapping the
 * start marker, and uploads it as a safe area or as a fence depending on the "safeIsland" intent
 * extra. onCreate sets up the map and its listeners, then loadData fetches the first stored fence
 * for the current child's phone. That fence is redrawn through the same pointList, lineList,
 * addMarkersToMap and createPolygonDemo path that taps use. The flags isDrawed and
 * completedGeoFence, together with clickCount and pointList, carry the drawing state between
 * onMapClick, onMarkerClick and the info-window buttons. Saving converts the points to scaled
 * integers and posts a JSON command, and clearing resets all of that state.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.Alert;
import com.evnorex.smartbaby.view.customview.NavigateView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子围栏实现功能
 */
public class BasicMapActivity extends Activity implements LocationSource,
		AMapLocationListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.InfoWindowAdapter,
		AMap.OnInfoWindowClickListener, View.OnClickListener {
	private static final String TAG=BasicMapActivity.class.getName();
	private AMap aMap;
	private MapView mapView;

	private MarkerOptions markerOption;
	private Marker mGPSMarker;

	private RadioGroup mGPSModeGroup;

	/**
	 * Draggable marker at the first vertex; tapping it closes the fence, and its info window holds
	 * the save and delete buttons.
	 */
	private Marker startMarkerEnd;

	/**
	 * Count of taps in the current tap-driven drawing; it matches pointList.size(), so
	 * clickCount-2 and clickCount-1 index the last two vertices.
	 */
	private int clickCount = 0;
	/**
	 * Vertices in tap or load order; both the red segments and the closed polygon are built from
	 * this list.
	 */
	private List<LatLng> pointList = new ArrayList<LatLng>();
	/**
	 * Temporary red segments between consecutive vertices, removed and cleared once
	 * createPolygonDemo replaces them with a polygon.
	 */
	private List<Polyline> lineList = new ArrayList<Polyline>();

	/**
	 * The closed fence; setFence reads its points when saving.
	 */
	private Polygon polygonDemo;

	// 地理围栏广播action
	public static final String GEOFENCE_BROADCAST_ACTION =  "com.location.apis.geofencedemo.broadcast";
	
	/**
	 * Created in activate and destroyed and nulled in deactivate, so each activate after a
	 * deactivate starts a fresh location request.
	 */
	private LocationManagerProxy mAMapLocationManager;

	private PendingIntent mPendingIntent;
	
	/**
	 * Set together with isDrawed when a polygon is built; the drawing branch of onMapClick checks
	 * it to remove an existing polygon and restart from one vertex.
	 */
	private boolean completedGeoFence = false;
	/**
	 * Set by activate and nulled by deactivate; fixes are forwarded to it only while it is
	 * non-null.
	 */
	private LocationSource.OnLocationChangedListener mListener;

	// 是否结束标记
	private boolean isDrawed = false;
	// 是否安全岛
	private boolean isRefuges = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basicmap_activity);
		
		// The extra defaults to true, so only an explicit false selects the fence_set command in
		// setFence.
		isRefuges=getIntent().getBooleanExtra("safeIsland", true);
		
		mapView = (MapView) findViewById(R.id.map);
		// MapView must receive onCreate before initMap calls getMap on it.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		
		NavigateView navigateView = (NavigateView) findViewById(R.id.nv_basic_map);
		navigateView.setRightVisibile(false);
		// Only safe-area mode sets a title here; otherwise the layout's own title stays.
		if(isRefuges){
			navigateView.setTitle("安全区域");
		}
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			
			@Override
			public void onRightClick(View rightView) {
				
			}
			
			@Override
			public void onLeftClick(View LeftView) {
				BasicMapActivity.this.finish();
			}
		});
		
		// initMap must run before loadData because the fetch callback draws on aMap.
		initMap();
		loadData();
	}

	private void initMap() {
		aMap = mapView.getMap();
		setUpMap();
	}

	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Child child = SmartBabyApplication.getInstance().getCurrentChild();
				// parseLong needs the child's phone to be a plain digit string; the long is then
				// sent as the fence_get phone.
				Long phone = Long.parseLong(child.getPhone());
				getDevFence(phone);
			}
		}).start();
		
	}

	private void setUpMap() {
		aMap.setLocationSource(this);// 设置定位监听
		// map2d 5.x draws no blue dot without a style; SHOW leaves the camera to this screen
		aMap.setMyLocationStyle(new MyLocationStyle().myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW));
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		
		UiSettings mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setMyLocationButtonEnabled(true);
		aMap.setOnMapClickListener(this);
		
		
		// One receiver handles both connectivity changes and the geofence action; onReceive reacts
		// only to the latter.
		IntentFilter fliter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		
		// 注册广播接受者
		fliter.addAction(GEOFENCE_BROADCAST_ACTION);
		registerReceiver(mGeoFenceReceiver, fliter);
		
		Intent mIntent = new Intent(GEOFENCE_BROADCAST_ACTION);
		
		// Broadcasts GEOFENCE_BROADCAST_ACTION from the application context with request code 0
		// and no flags.
		mPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, mIntent, 0);
				
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}
	
	
	private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			
			
			String action = intent.getAction();
			if(action.equals(GEOFENCE_BROADCAST_ACTION)) {
				Bundle bundle = intent.getExtras();
				// A status of 0 shows the not-in-area toast; any other value shows the in-area
				// toast.
				int status = bundle.getInt("status");
				if(status == 0) {
					Toast.makeText(getApplicationContext(), "不在区域", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "在区域内", Toast.LENGTH_SHORT).show();
				}

				
				
			}
	
		}
		
	};
	

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Pausing drops the listener and the location manager; a later activate rebuilds both.
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Unregisters the receiver that setUpMap registered, pairing the two over the activity's
		// life.
		unregisterReceiver(mGeoFenceReceiver);
	}

	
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
	
	/**
	 * 添加解决方案图例信息（添加起点和终点）
	 * 
	 * @param latlng
	 */
	public void addMarkersToMap(LatLng latlng) {

		// Azure, centre-anchored marker at the first vertex; its info window opens at once and
		// shows the tap hint while isDrawed is false.
		startMarkerEnd = aMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f).position(latlng).title("起点和终点")
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
				.draggable(true));

		startMarkerEnd.showInfoWindow();
		
		if(isDrawed) {
			isDrawed = false;
		}
		
	}


	/**
	 * 点击起点标记：已绘制时显示信息窗，未绘制时闭合围栏
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Before the fence is drawn, a tap on the start marker closes it through createPolygonDemo
		// and returns false, so the map also applies its default handling; after drawing it only
		// reopens the info window and returns true to consume the tap.
		if (marker.equals(startMarkerEnd)) {
			if(isDrawed) {
				if (!startMarkerEnd.isInfoWindowShown()) {
					startMarkerEnd.showInfoWindow();
				}
				return true;
			}
			else {
				if (null != aMap) {
					createPolygonDemo();
					
				}
			}
		}
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onMapLoaded() {

	}
	
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only error code 0 counts as a fix: it moves the blue dot through mListener and sets zoom
		// to 15, then updateLocation moves mGPSMarker.
		if( mListener!=null && amapLocation!=null ) {
			if(amapLocation!=null
					&&amapLocation.getAMapException().getErrorCode() == 0) {
				
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				
				aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			}

		}
		
		if( amapLocation.getAMapException().getErrorCode()==0 ){

			updateLocation( amapLocation.getLatitude(), amapLocation.getLongitude() );

		}

		
		
	}
	/**
	 * @Title: updateLocation
	 * @Description: 更新坐标
	 * @param latitude
	 * @param longtitude
	 */
	private void updateLocation(double latitude, double longtitude) {
		if (mGPSMarker != null) {
			mGPSMarker.setPosition(new LatLng(latitude, longtitude));
		}
	}
	
	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Asks for AMap location data every 60 000 ms or 10 m with this activity as listener; the
		// null check keeps a repeated activate from opening a second request.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 参数依次为定位provider、时间间隔(毫秒)、距离间隔(米)、定位监听者
			mAMapLocationManager.requestLocationData(
					"lbs", 60 * 1000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			// Updates are removed before destroy, and the field is nulled afterwards so activate
			// can create a new manager.
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		
		// After drawing, taps only show or hide the start marker's info window; while drawing,
		// each tap appends a vertex.
		if(isDrawed) {
			if( polygonDemo!=null && polygonDemo.contains(latLng) ) {
				if (!startMarkerEnd.isInfoWindowShown()) {
					startMarkerEnd.showInfoWindow();
				
				}
			}

			if (startMarkerEnd != null && startMarkerEnd.isInfoWindowShown()) {
				startMarkerEnd.hideInfoWindow();
			}

		}
		else {
			
		
		++clickCount;
		// A finished polygon on this path is removed and the count restarts at 1, so this tap
		// becomes the first vertex of a new fence.
		if(completedGeoFence) {
			pointList.clear();
			removePolygonDemo();
			clickCount = 1;
		}
		
		pointList.add(latLng);
		
		if (clickCount == 1 && !isDrawed) {
			// 添加解决方案图例信息（添加起点和终点）
			addMarkersToMap(latLng);
		}
		
		
		// From the second tap on, a 2 px red segment joins the previous vertex to this one; for
		// example, the third tap (clickCount 3) joins pointList[1] to pointList[2].
		if(clickCount >1) {
			lineList.add( aMap.addPolyline( new PolylineOptions()
				.add( pointList.get(clickCount-2), pointList.get(clickCount-1) )
				.width(2)
				.color( Color.RED ) ) );
		}

		}
	}
	
	public void createPolygonDemo() {
		int sizeLineList = lineList.size();
		// Two segments mean at least three vertices; with fewer, nothing happens and drawing
		// continues.
		if (sizeLineList >= 2) {
			for (int i = 0; i < sizeLineList; i++) {
				lineList.get(i).remove();
			}
			lineList.clear();
			// Fills over every vertex in pointList with a translucent dark fill (alpha 50) and a 2
			// px red outline; the polygon closes back to the first vertex.
			polygonDemo = aMap.addPolygon(
					new PolygonOptions()
					.addAll( pointList )
					.fillColor( Color.argb(50, 1, 1, 1))
					.strokeColor(Color.RED)
					.strokeWidth(2)
					);

			completedGeoFence = true;
			// Both flags switch onMapClick, onMarkerClick and getInfoWindow to their drawn
			// behaviour.
			isDrawed = true;
		}
		
	}
	
	public void removePolygonDemo() {
		// Removes only the polygon and the start marker; the caller clears pointList, and isDrawed
		// keeps its value.
		polygonDemo.remove();
		startMarkerEnd.remove();
		completedGeoFence = false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
		
	}

	/**
	 * 自定义InfoWinddow窗口
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// Always returns a newly inflated window. In the drawn state it shows delete and save
		// buttons with an empty snippet; otherwise it shows the hint to keep tapping.
		View infoContent = getLayoutInflater().inflate(
				R.layout.fence_infowindow, null);

		TextView title = ( (TextView) infoContent.findViewById(R.id.title) ); 
		title.setText( marker.getTitle() );
		

		TextView snippet = (TextView) infoContent.findViewById(R.id.snippet);
		if( isDrawed ) {
			snippet.setText("");	
			
			ImageView btnDelete = (ImageView)infoContent.findViewById(R.id.btnDelete);
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener( new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					

					// Delete drops the polygon and marker references, then clearMap wipes all
					// overlays and state, returning to the undrawn state.
					polygonDemo = null;
					startMarkerEnd = null;	

					clearMap();
				}
			});
			
			ImageView btnSave = (ImageView)infoContent.findViewById(R.id.btnSave);
			btnSave.setVisibility( View.VISIBLE );
			btnSave.setOnClickListener( new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Save uploads only when a polygon exists; otherwise an alert says that no
					// fence is set.
					if( polygonDemo!=null ) {
						createFence( polygonDemo );
					}else{

						Alert.show(BasicMapActivity.this, "提示", "没有设置电子围栏！");
					}
					
				}
			});
		
		}
		else {
			
		snippet.setText("继续点击地图设置围栏（至少选择3个坐标）,点击标注结束。");
		}

		return infoContent;
	}
	
	/*
	 * 清除地图上所有覆盖物
	 */
	private void clearMap() {
		if (aMap != null) {
			pointList.clear();
			// aMap.clear removes every overlay; resetting the count and both flags makes the next
			// tap the first vertex of a new fence.
			aMap.clear();
			isDrawed = false;
			clickCount = 0;
			completedGeoFence = false;
		}
	}

	/*
	 * 保存完成后清空坐标点并移除起点标记
	 */
	private void doneMapSet() {
		// Runs after a save response: it clears the points, removes the start marker and resets
		// the count, while the polygon and both done flags stay.
		if (aMap != null)	{
			pointList.clear();
			startMarkerEnd.remove();
			clickCount = 0;
		}
	}

	private void createFence(Polygon polygon) {

		// The polygon argument is not passed on; setFence reads polygonDemo directly.
		setFence();
		
	}

	private ArrayList<Map<String, Long>> getFences( Polygon polygon ) {
		
		// Per vertex, builds a map of lat and lng as scaled longs, with the same conversion as
		// getJsonFences but without JSON wrapping.
		int size = polygon.getPoints().size();

		ArrayList<Map<String, Long>> polyons = new ArrayList<Map<String, Long>>();


        for( int i = 0; i<size; i++ ) {

        	Map<String, Long> map = new HashMap<String,Long>();
        	LatLng latLng = polygon.getPoints().get(i);
        	map.put("lat", transformGEO( latLng.latitude ));
        	map.put("lng", transformGEO( latLng.longitude ));
        	
        	polyons.add(map);

        }		

        return polyons;
        
	}
	private JSONArray getJsonFences( Polygon polygon ) {
		
		// Turns each vertex, in polygon order, into a JSON object with lat and lng longs from
		// transformGEO.
		int size = polygon.getPoints().size();

		ArrayList<JSONObject> polyons = new ArrayList<JSONObject>();


        for( int i = 0; i<size; i++ ) {

        	Map<String, Long> map = new HashMap<String,Long>();
        	LatLng latLng = polygon.getPoints().get(i);
        	map.put("lat", transformGEO( latLng.latitude ));
        	map.put("lng", transformGEO( latLng.longitude ));
        	
        	polyons.add(new JSONObject(map));

        }		

        return new JSONArray(polyons);
        
	}
	private void setRefuges() {
	}
	
	// 坐标保留5位小数后乘以10的5次方
	private long transformGEO( double x ) {
		// Example: 22.543096 rounds half-up to 22.54310, and multiplying gives 2254310;
		// getDevFence divides by 100000 to reverse this.
		return (long) (new BigDecimal(x).setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue() * 100000);
	}
	
	private void setFence() {
		
        // The request shape is {cmd, data:{phone, ...}}; the whole object goes as a string under
        // params key "data".
        Map<String, Object> cmd = new HashMap<String, Object>();
        Map<String, Object> cmdData = new HashMap<String, Object>();

		cmdData.put("phone", Long.parseLong(SmartBabyApplication.getInstance().getCurrentChild().getPhone()) );

        // Safe-area mode sends safearea_set with geo as one point array; fence mode sends
        // fence_set with geos as an array that wraps that single point array.
        if( isRefuges ) {
    	cmd.put("cmd", "safearea_set" );
    	
    	JSONArray jsonArray = getJsonFences( polygonDemo );
    	cmdData.put("geo", jsonArray );
        
        }else{
        cmd.put("cmd", "fence_set" );

        ArrayList<Object> geos = new ArrayList<Object>();
        JSONArray jsonFences = getJsonFences( polygonDemo );
        
        ArrayList<JSONArray> jsonArrayArrayList = new ArrayList<JSONArray>();
        jsonArrayArrayList.add(jsonFences);
        
        JSONArray jsonMuilFences = new JSONArray(jsonArrayArrayList);
        
    	
    	cmdData.put("geos", jsonMuilFences );
        }

    	JSONObject jsonData = new JSONObject( cmdData );
        cmd.put("data", jsonData );
        
        JSONObject jsonObjcet = new JSONObject(cmd);
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", jsonObjcet.toString());
        CommandHttpRequest.sendRequest(
                "http://203.0.113.10:5888/appop",
                params,
                new OnCommandResponseListener() {
                    @Override
                    public void onSuceess(JSONObject json) {
                        // For any code, the alert shows the server msg prefixed with 保存 and then
                        // doneMapSet runs; a missing code or msg key jumps to the catch and skips
                        // both.
                        try {
                    		String code = json.getString("code");
                    		String msg = "保存"+json.getString("msg");                    		
                    		
                            Alert.show(BasicMapActivity.this, "提示",msg );
                            
                            doneMapSet();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String result) {

                        Alert.show(BasicMapActivity.this, "获取信息失败!", "");

                    }
                });
		
	}
	private void getDevFence( Long phone ) {
		
        Map<String, Object> cmd = new HashMap<String, Object>();
        // Asks for fence_get with the phone wrapped in a one-element array, then rebuilds the
        // drawing from data[0].geos[0].
        cmd.put("cmd", "fence_get" );
        Map<String, Object> cmdData = new HashMap<String, Object>();

		ArrayList<Long> phones = new ArrayList<Long>();
		phones.add(phone);
		JSONArray jsonArray = new JSONArray(phones);
    	cmdData.put("phone", jsonArray );

    	JSONObject jsonObject = new JSONObject(cmdData);
        cmd.put("data", jsonObject );

        JSONObject jsonObjcet = new JSONObject(cmd);
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", jsonObjcet.toString());
        CommandHttpRequest.sendRequest(
                "http://203.0.113.10:5888/appop",
                params,
                new OnCommandResponseListener() {
                    @Override
                    public void onSuceess(JSONObject json) {
                        try {
                        	
                        	LatLng markerLatLng = null;
                        	
                        // 取第一个设备的第一个围栏的坐标点
                        JSONArray geos = json.getJSONArray("data").
                        		getJSONObject(0).
                        		getJSONArray("geos").getJSONArray(0);
                        
                        for( int i = 0; i<geos.length(); i++ ) {
                        	
                        JSONObject jsonPoint = geos.getJSONObject(i);

                        // Stored values are scaled by 100000; for example, lat 2254310 becomes
                        // 22.5431.
                        LatLng latLng = new LatLng( jsonPoint.getDouble("lat")/100000, jsonPoint.getDouble("lng")/100000);
                    	
                        	pointList.add( latLng );
                        	
                        	if( markerLatLng==null ) {
                        		markerLatLng = latLng;
                        	}
                        	
                            // Each point after the first is joined to the previous one with the
                            // same red segment that taps draw.
                            if( i > 0 ) {
                            	lineList.add( aMap.addPolyline( new PolylineOptions()
                            		.add( pointList.get(i-1), pointList.get(i) )
                            		.width(2)
                            		.color( Color.RED ) ) );
                            }                            	
                        	
                        }
                        
                        
                        if( pointList.size()>0 ) {
	                       	// Centres on the first vertex at zoom 15 with tilt 0 and bearing 30.
	                       	aMap.moveCamera( CameraUpdateFactory.
	                    			  newCameraPosition(new CameraPosition(  pointList.get(0), 15, 0, 30 ) ) );
                        }
                        // Gives the loaded fence the same start marker and closed polygon as a
                        // hand-drawn one; createPolygonDemo leaves the segments unclosed if fewer
                        // than three points arrive.
                        addMarkersToMap(markerLatLng);

                        createPolygonDemo();
                        
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String result) {

                        Alert.show(BasicMapActivity.this, "获取信息失败!", "");

                    }
                });
		
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Fills the title and snippet from the marker's own fields.
		View infoContent = getLayoutInflater().inflate(
						R.layout.fence_infowindow, null);

		TextView title = (TextView) infoContent.findViewById(R.id.title);
		title.setText( marker.getTitle() );
		TextView snippet = (TextView) infoContent.findViewById(R.id.snippet);
		snippet.setText( marker.getSnippet() );
		return infoContent;
	}

	@Override
	public void onClick(View v) {
		// Shows an alert naming whichever of the title or snippet views was clicked.
		switch (v.getId()) {
		case R.id.title:
			Alert.show(BasicMapActivity.this, "title", "");
			break;
		case R.id.snippet:
			Alert.show(BasicMapActivity.this, "Snippet", "");
			break;

		default:
			break;
		}
	}

}
