/*
 * Runs on the IntentService worker thread, polling the enabled input methods until this package
 * appears among them. It then sets a flag on Main and brings Main to the front.
 */
package com.garbelio.photo.kb.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.garbelio.photo.kb.activities.Main;

import java.util.Iterator;
import java.util.List;

public class MyIntentService extends IntentService {

	public MyIntentService() {
		super("MyService");					
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		boolean found = false;
		
		String packageToSearch = getPackageName();
		
		// polls until this keyboard appears among the enabled input methods
		while (true)
		{
	        InputMethodManager manager = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE);
	        List<InputMethodInfo> enabledInputMethods =
	                manager.getEnabledInputMethodList();
	        for (Iterator<InputMethodInfo> it = enabledInputMethods.iterator();
	                it.hasNext();) {
	            InputMethodInfo info = it.next();
	            String packageName = info.getPackageName();
	            // Matches by package name only, so any input method from this package counts.
	            if (packageName.equals(packageToSearch))
	            {
	                found = true;
	                break;
	            }
	        }
	        
	        if(found)break;
		}
		
		Main.EnableKeyboardRequest = true;
		
		Intent i = new Intent(this, Main.class);

		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses an
		// existing Main by finishing the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
}
