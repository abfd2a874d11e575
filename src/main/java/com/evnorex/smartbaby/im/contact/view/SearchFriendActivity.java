/*
 * Lets the user search other users by name and open one of the results. A search posts a finduser
 * request through CommandHttpRequest.sendIMPostRequest, parses the response into FoundFriend
 * objects, and shows them through FoundFriendsAdapter. Tapping a row goes through openFoundFriend,
 * which compares the user against the signed-in user and the local friend table before opening
 * ActivityContactsDetail. The input panel (ll_place_order_search) and the result list are shown in
 * turn, and hideSearchLayout also finishes the activity. imageKeysList is handed to each new
 * adapter and is tied to the resume and pause cycle.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.model.FriendEntity;
import com.evnorex.smartbaby.im.contact.presenter.adapter.FoundFriendsAdapter;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.model.database.DBUtil;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.StringUtils;
import com.evnorex.smartbaby.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends Activity  {
	
	private Button btn_top_search,btn_search_top_search;
	private EditText et_find_friend,et_find_friend_input_id;
	private ListView lv_search_result;
	private LinearLayout ll_top_go_back,ll_search_top_go_back,ll_place_order_search;
	private FoundFriendsAdapter mAdapter;
	/**
	 * Holds the most recent parsed result. Item clicks read it by position, and both the go-back
	 * handler and the back key empty it.
	 */
	private List<FoundFriend> feList;
	private InputMethodManager imm;
	/**
	 * Created anew by each findContact call and dismissed by whichever callback arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the image keys that the result adapter records. It is emptied on every resume and
	 * passed to ImUtils.clearCacheImage on pause.
	 */
	private ArrayList<String> imageKeysList=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		initUI();
		initEvent();
		// Starts with the input panel visible and the result list gone.
		enterSearchLayout();
	}

	private void initUI() {
		btn_top_search=(Button)findViewById(R.id.btn_top_search);
		btn_search_top_search=(Button)findViewById(R.id.btn_search_top_search);
		et_find_friend=(EditText)findViewById(R.id.et_find_friend);
		et_find_friend_input_id=(EditText)findViewById(R.id.et_find_friend_input_id);
		lv_search_result=(ListView)findViewById(R.id.lv_search_result);
		ll_top_go_back=(LinearLayout)findViewById(R.id.ll_top_go_back);
		ll_search_top_go_back=(LinearLayout)findViewById(R.id.ll_search_top_go_back);
		ll_place_order_search=(LinearLayout)findViewById(R.id.ll_place_order_search);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is emptied on each resume. The keys handed over at the next pause are the ones
		// in this list.
		imageKeysList.clear();
	}


	@Override
	protected void onPause() {
		super.onPause();
		ImUtils.clearCacheImage(imageKeysList);
	}
	
	
	private void initEvent() {
		et_find_friend_input_id.setOnEditorActionListener(new EditText.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action is consumed. Any other action returns false,
				// so the editor's default handling still applies.
				if (actionId==EditorInfo.IME_ACTION_SEARCH) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
					String username=et_find_friend_input_id.getText().toString();
					// Empty input sends no request, but the action is still consumed and the
					// keyboard has already been hidden.
					if(!StringUtils.isEmpty(username)){
						// Requests the first page (pageindex=0) with at most 10 users. The
						// username is URL-encoded into the body.
						String body="action=finduser&username="+Utilities.urlEncode(username)+"&pageindex=0&pagecount=10" ;
						findContact(body);
					}
					return true; 
				}
				return false;
			}
		});
		
		btn_search_top_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String keys=et_find_friend_input_id.getText().toString();
				if(!StringUtils.isEmpty(keys)){
					// Builds the same body as the keyboard path, but this path leaves the keyboard
					// open.
					String body="action=finduser&username="+Utilities.urlEncode(keys)+"&pageindex=0&pagecount=10" ;
					findContact(body);
				}
				
			}
		});
		
		ll_top_go_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() only schedules the close, so the remaining lines still run.
				// hideSearchLayout then calls finish() a second time.
				SearchFriendActivity.this.finish();
				if(feList != null){
					feList.clear();
				}
				hideSearchLayout();
			}
		});
		
		ll_search_top_go_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSearchLayout();
			}
		});
		
		// Setting any listener makes the panel clickable, so taps on it are consumed by the panel
		// and do not reach views beneath it.
		ll_place_order_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		btn_top_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterSearchLayout();
			}
		});
		
		et_find_friend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterSearchLayout();
			}
		});
		
		// Gaining focus by any means, not only by a tap, reopens the input panel.
		et_find_friend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					enterSearchLayout();
				}
			}
		});
		
	}
	
	@SuppressWarnings("deprecation")
	private void enterSearchLayout(){
		// Here the panel and the list are never visible together.
		ll_place_order_search.setVisibility(View.VISIBLE);
        lv_search_result.setVisibility(View.GONE);
	}
	
	private void hideSearchLayout(){
		// Leaving the panel closes the whole activity. The view changes below run before the
		// activity is torn down.
		SearchFriendActivity.this.finish();
		ll_place_order_search.setVisibility(View.GONE);
		et_find_friend_input_id.clearFocus();
		et_find_friend.clearFocus();
		imm.hideSoftInputFromWindow(et_find_friend_input_id.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);   //隐藏键盘
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back with the panel open goes through hideSearchLayout and returns false without
			// calling super. Back in any other case empties the results and falls through to the
			// default handling.
			if(ll_place_order_search.getVisibility() == View.VISIBLE){
				hideSearchLayout();
				return false;
			}else{
				if(feList != null){
					feList.clear();
				}
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void findContact(String body){
		// The dialog is indeterminate and cancelable. Cancelling it does not stop the request, and
		// the callbacks still run afterwards.
		progressDialog=ProgressDialog.show(SearchFriendActivity.this, "", "获取好友列表......", true, true);
		CommandHttpRequest.sendIMPostRequest(body,new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				progressDialog.dismiss();
				feList=JsonUtils.fromJsonArray(response, new TypeToken<List<FoundFriend>>(){});
				// A null parse result and an empty list take the same path: a not_found_friend
				// toast and a hidden list.
				if(feList!=null){
					if (feList.size()>0) {
						// Each successful search builds a new adapter that shares imageKeysList,
						// so keys from every search collect in the same list until the next
						// resume.
						mAdapter = new FoundFriendsAdapter(SearchFriendActivity.this,imageKeysList,feList);
						lv_search_result.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						lv_search_result.setVisibility(View.VISIBLE);
						
						lv_search_result.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
								// Reads the row from the current feList by position i.
								openFoundFriend(SearchFriendActivity.this, feList.get(i));
							}
						});
						
					}else{
						Toast.makeText(SearchFriendActivity.this, R.string.not_found_friend, Toast.LENGTH_SHORT).show();
						lv_search_result.setVisibility(View.GONE);
					}
				}else{
					Toast.makeText(SearchFriendActivity.this, R.string.not_found_friend, Toast.LENGTH_SHORT).show();
					lv_search_result.setVisibility(View.GONE);
				
				}
				
			}
			@Override
			public void onError(String err) {
				progressDialog.dismiss();
				Toast.makeText(SearchFriendActivity.this, R.string.not_found_friend, Toast.LENGTH_SHORT).show();
				Log.e("获取好友列表失败!", "获取好友列表失败!");
				lv_search_result.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Opens the found user's details. The contacts page's search results come here too.
	 */
	static void openFoundFriend(Activity activity, FoundFriend found){
		if(SmartBabyApplication.getInstance().getMeFE().getFriendid().equals(found.getUserID())){
			Toast.makeText(activity, R.string.can_not_add_self, Toast.LENGTH_SHORT).show();
		}else{
			FriendEntity tempEntity=null;
			try {
				// Any exception from the database lookup is swallowed and treated as "no stored
				// friend".
				tempEntity=DBUtil.getByFriendID(found.getUserID());
			} catch (Exception e) {
				Log.e("", "");
			}
			
			if(tempEntity!=null && !StringUtils.isEmpty(tempEntity.getStatus())){
				if(tempEntity.getStatus().equals("1")){
					// The chosen user is passed through the application object, not as Intent
					// extras.
					SmartBabyApplication.getInstance().setCurrentClickFF(found);
					activity.startActivity(new Intent(activity,ActivityContactsDetail.class) );
				}else{
					Toast.makeText(activity, R.string.added_this_friend, Toast.LENGTH_SHORT).show();
				}
			}else{
				SmartBabyApplication.getInstance().setCurrentClickFF(found);
				activity.startActivity(new Intent(activity,ActivityContactsDetail.class) );
			}
		}
	}
}
