/*
 * An activity that wraps a native multiplayer library: native methods create, join, send, leave
 * and destroy, and the native side calls back through the nativeResponseres_ methods, which
 * forward to a Listner. init starts the native code and sets up a 100 ms Timer that posts message
 * 1 to a Handler, which runs the native run() on the Handler's thread. It then relaunches the
 * calling activity with SINGLE_TOP. _destroy waits 5 s, then leaves, destroys, stops the timer and
 * finishes.
 */
package jp.selvevik.photonUtility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class MyPhoton extends Activity {
	public Listner  mListner;
	
	static {
		// The library loads when the class is first initialised, before any native method can be
		// called.
		System.loadLibrary("photonLoadBalancing");
	}
	
	abstract public class Listner {
		
		abstract public void startGame() ;
	    abstract public void serverError(int code );
	    abstract public void didReceiveData( byte[] byteData) ;
	    
	 }
	
	/**
	 * The state codes run from -1 (Disconnected) through 0, 1 and 2 to 3 (Connected).
	 */
	public final static int 	Disconnected=-1;
	public final static int	PhotonNonInstance = 0;		// インスタンス無し
	public final static int	Connecting        = PhotonNonInstance + 1;		// 接続中
	public final static int	WaitingInRoom     = Connecting + 1;		// 入室しているけど他のプレイヤーがそろってない
	public final static int	Connected         = WaitingInRoom + 1;		// 全体的に接続完了
	
	private Handler 		mHandler;
	private Timer 			mTimer;
	
	native public void start() ;
	native public int  getState() ;

	native public void create(String ipSoftware,String ipDotNet,String userName,String gameName,String authPassword) ;
	native public void joinRandom() ;
	native public void sendReliableDataToOthers(byte[] byteData) ;
	native public void sendUnreliableDataToOthers(byte[] byteData) ;
	native public void run() ;		// サーバーへアクセス
	native public void leave() ;
	@Override
	native public void destroy() ;
	native public void consoleOff() ;		// デバッグ用メッセージオフ
	native public int  getMyNo() ;
	native public int  getConectedPeerNum() ;
	native public int  getPlayerID(int no) ;	// 接続しているPlayerからplayerID
	
	 /**
	  * Called from native code; mListner must already be set by init, or this call dereferences
	  * null.
	  */
	 public void nativeResponseres_startGame() {
		mListner.startGame();
	 } 
	 
	 public void nativeResponseres_serverError(int code ) {
			mListner.serverError(code);		 
	 } 
	 
	 public void nativeResponseres_didReceiveData( byte[] byteData) {
		 mListner.didReceiveData(byteData);
	 } 
	    
	 
	 @Override
	   public void onCreate(Bundle savedInstanceState) {
		   System.out.println("MainActivity onCreate");
	         super.onCreate(savedInstanceState);   
	         
	         init(mListner);
	   }
	 
	 /**
	  * The disconnect is delayed by 5000 ms, and the Runnable runs on mHandler's thread.
	  */
	 public void _destroy() {
		 System.out.println("MainActivity destroy ");
		 
		 // 5秒後に切断して終了する
		 mHandler.postDelayed(new Runnable() {
			  public void run() {
				  leave();		      // 切断
				  destroy();	   		// 終了

				  // The flag is set before the timer is cancelled, so any tick already running
				  // returns early and any queued message skips run().
				  isDestroy = true;

				  // STOPする前にタイマーをストップ
				  mTimer.cancel();		// タイマーストップ
				  // The timer task copies mHandler into a local and checks it for null, so
				  // clearing the reference here does not break a tick in progress.
				  mTimer = null;
				  mHandler = null;

				  finish();
			  }
			 }, 5000);
		 
	 }
	 
	  /**
	   * volatile because the Timer thread reads it while the Handler's thread writes it.
	   */
	  volatile boolean isDestroy = false;
	  
	 public void init(Listner listener ) {
		 mListner = listener;
	     start() ;

	     // 毎フレーム呼び出すので、設定しておく。 具体的には100ミリ秒ごとに処理する
	     mHandler = new Handler() {
	            public void handleMessage(Message msg) {
	               if(msg.what == 1 && !isDestroy) {
	            	   run();   // 通信処理を実行する
	               }
	             }
	           };
	          
	        mTimer = new Timer();
	        // The first tick comes after 100 ms, then one every 100 ms at a fixed rate.
	        mTimer.scheduleAtFixedRate(new TimerTask() {
	            public void run() {
	            	if ( isDestroy ) return ;
	                Handler handler = mHandler;
	                if (handler!=null) handler.sendMessage(handler.obtainMessage(1));
	             }
	         }, 100, 100);
	        
	        
	     	Intent intent ;
	        // 呼び出し元アクティビティの情報を取得
	        if (getCallingActivity()!=null) {
	        	String  callerClassName = getCallingActivity().getClassName();
	        	 
		        try {
		        	System.out.println("intent "+callerClassName);
		        	
		        		intent = new Intent(this, Class.forName(callerClassName));
		        		// SINGLE_TOP reuses the caller if it is already on top, instead of
		        		// stacking a new copy.
		        		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        		startActivity(intent);
	         	
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
	        }

	    }

}
