/*
 * A base activity that creates an AppContext in onCreate and forwards lifecycle, back, key and
 * focus events to it; subclasses build their UI in initLayout, which runs right after the session
 * exists.
 */
package jp.obdeTia;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import common.Logger;

public abstract class NormalAppActivity extends FragmentActivity {

    /**
     * Null until onCreate, and every forwarding method dereferences it.
     */
    public AppContext session = null;

    public abstract void initLayout();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.print("LoginManager onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		// If the session handles Back itself, the default action (finishing the activity) is
		// skipped.
		if(session.onBackPressed()) {
			return;
		}
		
		super.onBackPressed();
	}
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println( "onConfigurationChanged "+newConfig );
        super.onConfigurationChanged(newConfig);
    }
    	
    @Override
     public void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);

     	// Created before initLayout so the subclass's layout code can use the session.
     	session  = new AppContext();

     	initLayout();
     }
     
   	@Override
   	protected void onDestroy() {
   		super.onDestroy();
   		// The session is torn down after the framework's own onDestroy.
   		session.onDestroy();
   	}
    
   	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// The key result comes entirely from the session; super.onKeyDown is never called.
   		return session.onKeyDown(keyCode, event);
     }
   	
   	 // フレームワーク：onPause() メソッド
   	 @Override
   	 protected void onPause() {
   	  // Pause and resume reach the session before super, while start and stop reach it after
   	  // super.
   	  session.onPause();
   	  super.onPause();
   	 }
   	 
   	 // フレームワーク：onResume() メソッド
   	 @Override
   	 protected void onResume() {
   		
   	  session.onResume();
   	  super.onResume();
   	 }
   	 
     @Override
 	protected void onStart() {
 		super.onStart();
 		
  		session.onStart();
 	}
 	 
     @Override
 	protected void onStop() {
 		super.onStop();
 		session.onStop();
 	}
    

    	@Override
  	   public void onWindowFocusChanged(boolean hasFocus) {
  		  System.out.println("onWindowFocusChanged "+hasFocus);
  	      super.onWindowFocusChanged(hasFocus);
  	      
  	      // The session is told of focus changes after the framework has handled them.
  	      session.onWindowFocusChanged(hasFocus);
  	}
}
