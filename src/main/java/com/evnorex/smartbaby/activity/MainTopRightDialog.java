/*
 * Small menu activity whose three entries open the contacts list, friend search and group creation
 * screens. Each entry starts its target and then finishes the menu, so going back from the target
 * skips the menu. A touch that no entry consumes also closes the menu.
 */
package com.evnorex.smartbaby.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.view.ActivityContacts;
import com.evnorex.smartbaby.im.contact.view.ActivityCreateGroup;
import com.evnorex.smartbaby.im.contact.view.SearchFriendActivity;

@SuppressLint("NewApi")
public class MainTopRightDialog extends Activity {
	
	private LinearLayout ll_menu_contacts;
	private LinearLayout menu_add_friend;
	private LinearLayout menu_add_group;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_top_right_dialog);
		ll_menu_contacts = (LinearLayout) findViewById(R.id.ll_menu_contacts);
		ll_menu_contacts.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(MainTopRightDialog.this, ActivityContacts.class));
				finish();
			}
		});
	
		menu_add_friend = (LinearLayout) findViewById(R.id.menu_add_friend);
		menu_add_friend.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						startActivity(new Intent(MainTopRightDialog.this, SearchFriendActivity.class));
						finish();
					}
				});
		menu_add_group = (LinearLayout) findViewById(R.id.menu_add_group);
		menu_add_group.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(MainTopRightDialog.this, ActivityCreateGroup.class));
				finish();
			}
		});
		
	}

	/**
	 * Called for touch events that no view in the layout handled. Returning true consumes the
	 * event, so the first such event, typically ACTION_DOWN, already finishes the activity.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	
	}
	
}
