package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.store.OrderInfo;

import java.util.ArrayList;

/**
 * The payment orders database: an order stays unclosed until its result is known.
 */
public class DBUtils {

	private static final String DB_NAME = "orders.db";
	private static final int DB_VERSION = 1;

	static class OrderDBHelper extends SQLiteOpenHelper {

		OrderDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE orders (order_id TEXT PRIMARY KEY, closed INTEGER NOT NULL DEFAULT 0, consume_status INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static OrderDBHelper open() {
		return new OrderDBHelper(GameActivity.gameActivity.getApplicationContext());
	}

	public static synchronized void closeOrder(String orderId, boolean consumeStatus) {
		OrderDBHelper helper = open();
		try {
			helper.getWritableDatabase().execSQL("UPDATE orders SET closed = 1, consume_status = ? WHERE order_id = ?",
					new Object[] { consumeStatus ? 1 : 0, orderId });
		} finally {
			helper.close();
		}
	}

	public static synchronized ArrayList<OrderInfo> getAllUserUnclosedOrder() {
		ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
		OrderDBHelper helper = open();
		try {
			Cursor c = helper.getReadableDatabase().rawQuery("SELECT order_id FROM orders WHERE closed = ?", new String[] { "0" });
			try {
				while (c.moveToNext()) {
					orders.add(new OrderInfo(c.getString(0)));
				}
			} finally {
				c.close();
			}
		} finally {
			helper.close();
		}
		return orders;
	}
}
