/*
 * Runs the same friend search from two SearchViews: one in the layout and one in the options menu
 * action. Both submit listeners share identical rules and call findContact, which posts a finduser
 * request and, on a non-empty result, replaces the list's adapter. Like the other search screen,
 * imageKeysList is emptied on resume and handed to ImUtils.clearCacheImage on pause. Rows are
 * clickable, but their handler does nothing.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnIMResponseListener;
import com.evnorex.smartbaby.im.contact.model.FoundFriend;
import com.evnorex.smartbaby.im.contact.presenter.adapter.FoundFriendsAdapter;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.util.JsonUtils;
import com.evnorex.smartbaby.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Friend search driven by a SearchView. Results are parsed as FoundFriend and shown with
 * FoundFriendsAdapter.
 */
public class SearchViewActivity extends Activity {
	
	private SearchView searchview;
	private ListView listview;
    private SearchView mSearchView;
	private FoundFriendsAdapter mAdapter;
	private List<FoundFriend> feList;
	private ArrayList<String> imageKeysList=new ArrayList<String>();
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_view);
		findView();		
    }

	private void findView(){
		listview = (ListView) findViewById(R.id.listview);
    	listview.setTextFilterEnabled(true);
    	// mAdapter is still null at this point, so the list has no adapter until the first
    	// non-empty result arrives.
    	listview.setAdapter(mAdapter);
    	
    	searchview = (SearchView) findViewById(R.id.searchview);
    	searchview.setIconifiedByDefault(true);
    	// Expands the view at start, and the next two calls keep it from taking input focus when
    	// the screen opens.
    	searchview.onActionViewExpanded(); 
    	searchview.setSubmitButtonEnabled(true);
    	searchview.setFocusable(false);
    	searchview.clearFocus();
    	
    	searchview.setOnQueryTextListener(new OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
            	// The rules have three branches. An empty query sends a body with no paging
            	// fields. A query for which validatePhone returns true shows a toast and sends
            	// nothing. Any other query is appended as typed, without URL encoding, asking for
            	// page 0 of size 10.
            	if (StringUtils.isEmpty(query)){
            		String body="action=finduser&username="+"" ;
     				findContact(body);
            	}else if(StringUtils.validatePhone(query)){
            		Toast.makeText(SearchViewActivity.this,"请输入有效的手机号", Toast.LENGTH_SHORT).show();
            	}else{
            		String body="action=finduser&username="+query+"&pageindex=0&pagecount=10" ;
    				findContact(body);
            	}
            	// Returning true marks the submit as handled, so the SearchView does not carry out
            	// its default submit action.
            	return true;
            }
            public boolean onQueryTextChange(String newText) {
                // Typing triggers no filtering or request; only a submit searches.
                return true;
            }
        });
    	
    	searchview.setOnCloseListener(new OnCloseListener() {
			public boolean onClose() {
                // Returning true overrides the default close behaviour, so closing neither clears
                // the text nor collapses the view.
                return true;
			}
		});
    }
    
    
    private void findContact(String body){
		CommandHttpRequest.sendIMPostRequest(body,new OnIMResponseListener() {
			@Override
			public void onSuceess(String response) {
				feList=JsonUtils.fromJsonArray(response, new TypeToken<List<FoundFriend>>(){});
				// A null or empty result leaves the previous list in place and shows no message.
				// This screen has no progress dialog.
				if(feList!=null&&feList.size()>0){
					mAdapter = new FoundFriendsAdapter(SearchViewActivity.this,imageKeysList,feList);
					listview.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					listview.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int i, long l) {
						}
					});
				}
				
			}
			@Override
			public void onError(String err) {
				// Failures are only logged with fixed text, and the screen shows nothing.
				Log.e("获取好友列表失败!", "获取好友列表失败!");
			}
		});
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		imageKeysList.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImUtils.clearCacheImage(imageKeysList);
	}
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_view, menu);
        MenuItem mSearchItem = menu.findItem(R.id.action_search);
        // The menu's SearchView is obtained through MenuItemCompat and given the same submit rules
        // as the layout SearchView.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setOnQueryTextListener(new OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
            	if (StringUtils.isEmpty(query)){
            		String body="action=finduser&username="+"" ;
     			  findContact(body);
            	}else if(StringUtils.validatePhone(query)){
            		Toast.makeText(SearchViewActivity.this,"请输入有效的手机号", Toast.LENGTH_SHORT).show();
            	}else{
            		String body="action=finduser&username="+query+"&pageindex=0&pagecount=10" ;
    				findContact(body);
            	}
            	return true;
            }
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        mSearchView.setOnCloseListener(new OnCloseListener() {
			public boolean onClose() {
                return true;
			}
		});
		// Returning true makes the inflated menu visible.
		return true;
	}
}
