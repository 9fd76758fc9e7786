/*
 * Tracks open payment orders in a shared, lazily created set of order ids and runs one background
 * thread per order that keeps looping only while its id stays in that set. Threads start at once,
 * after a delay on the game handler, or ten seconds after a scan of unclosed orders read from the
 * database. finishOrder closes the order in the database and drops its id, and
 * clearUnfinishedOrders drops the whole set; either ends the matching loops at their next check.
 * Each round a thread queues one task on the GL thread and then waits longer than the round
 * before.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class PollingUtils {

	private static final String TAG = "PollingUtils";
	private static final long DEFAULT_POLLING_DELAY = 60 * 1000; //60 seconds
	private static final long START_POLLING_UNCLOSED_ORDER_DELAY = 10 * 1000; //10 seconds
	private static final int POLLING_MAX_TIMES = 10; // polling limit for each order
	private static final long POLLING_TIME_INTERVAL = 60 * 1000; //60 seconds
	private final static boolean DEBUG = false;
	
	/**
	 * Null until the first thread registers an order, and set back to null by
	 * clearUnfinishedOrders, which the loop in run treats as every order being finished.
	 */
	private static volatile HashSet<String> unfinishedOrders = null;
	
	public static void startPollingForPayingResult( OrderInfo orderInfo ){
		new PollingThread(orderInfo).start();
	}
	
	public static void startPollingForPayingResultDelay( final OrderInfo orderInfo ){
		startPollingForPayingResultDelay(orderInfo, DEFAULT_POLLING_DELAY);
	}
	
	public static void startPollingForPayingResultDelay(final OrderInfo orderInfo, long delay){
		GameActivity.gameHandler.postDelayed(new Runnable() {
			public void run() {
				new PollingThread(orderInfo).start();
			}
		}, delay);
	}
	
	private static void addUnfinishedOrder( String orderId ){
		if( unfinishedOrders == null ){
			unfinishedOrders = new HashSet<String>();
		}
		unfinishedOrders.add(orderId);
	}
	
	public static void finishOrder(String orderId, boolean consumeStatus){
		DBUtils.closeOrder(orderId, consumeStatus);
		if( unfinishedOrders != null ){
			unfinishedOrders.remove(orderId);
		}
	}
	
	public static void clearUnfinishedOrders(){
		if( unfinishedOrders != null ){
			unfinishedOrders.clear();
			unfinishedOrders = null;
		}
	}
	
	static class PollingThread extends Thread{
		private OrderInfo mOrder = null;
		private String mOrderId = null;
		private int pollCount = 0;
		
		public PollingThread(OrderInfo orderInfo){
			super.setName("PollingPaymentResult");
			mOrder = orderInfo;
			mOrderId = mOrder.getOrderId();
			// Registering the id here, before start, makes the loop condition true on its first
			// check.
			addUnfinishedOrder( mOrderId );
		}
		
		public void run(){
			try{
				// the set may have been cleared while this thread was sleeping
				while( unfinishedOrders != null && unfinishedOrders.contains(mOrderId) && pollCount <= POLLING_MAX_TIMES ){
					GameActivity.gameActivity.mGLView.queueEvent(new Runnable(){
			    		public void run() {
						}
			    	});
					pollCount++;
					// pollCount is 0 to 10 at the check, so there are at most 11 rounds, and the
					// wait grows by a minute each round (1, 2, up to 11 minutes), about 66 minutes
					// in all before the thread stops.
					Thread.sleep( pollCount * POLLING_TIME_INTERVAL );
				}
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}
	}
	
	public static void startPollingResultForUnclosedOrder(){
		try{
			GameActivity.gameHandler.postDelayed(new Runnable() {
				public void run() {
					// Each unclosed order gets its own thread, whose constructor puts the id back
					// into the set.
					ArrayList<OrderInfo> unclosedOrders = DBUtils.getAllUserUnclosedOrder();
					if( unclosedOrders.size() > 0 ){
						for( OrderInfo orderInfo : unclosedOrders ){
							new PollingThread(orderInfo).start();
						}
					}
				}
			}, START_POLLING_UNCLOSED_ORDER_DELAY);
		}catch(Exception e){
			DebugUtil.LogException(TAG, e);
		}
	}
}
