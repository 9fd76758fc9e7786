// Stand-in for Google Play's in-app billing v3 service interface (an AIDL Binder interface, written by hand).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int IS_BILLING_SUPPORTED = FIRST_CALL_TRANSACTION;
		static final int GET_SKU_DETAILS = FIRST_CALL_TRANSACTION + 1;
		static final int GET_BUY_INTENT = FIRST_CALL_TRANSACTION + 2;
		static final int GET_PURCHASES = FIRST_CALL_TRANSACTION + 3;
		static final int CONSUME_PURCHASE = FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < IS_BILLING_SUPPORTED || code > CONSUME_PURCHASE) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			reply.writeNoException();
			switch (code) {
			case IS_BILLING_SUPPORTED:
				reply.writeInt(isBillingSupported(apiVersion, packageName, data.readString()));
				break;
			case GET_SKU_DETAILS:
				String type = data.readString();
				writeBundle(reply, getSkuDetails(apiVersion, packageName, type, readBundle(data)));
				break;
			case GET_BUY_INTENT:
				writeBundle(reply, getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString()));
				break;
			case GET_PURCHASES:
				writeBundle(reply, getPurchases(apiVersion, packageName, data.readString(), data.readString()));
				break;
			default:
				reply.writeInt(consumePurchase(apiVersion, packageName, data.readString()));
			}
			return true;
		}

		static void writeBundle(Parcel p, Bundle b) {
			if (b == null) {
				p.writeInt(0);
			} else {
				p.writeInt(1);
				b.writeToParcel(p, 0);
			}
		}

		static Bundle readBundle(Parcel p) {
			return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private Parcel start(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			private static int readInt(Parcel reply) {
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			private static Bundle readBundle(Parcel reply) {
				Bundle result = Stub.readBundle(reply);
				reply.recycle();
				return result;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				return readInt(call(IS_BILLING_SUPPORTED, data));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				return readBundle(call(GET_SKU_DETAILS, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return readBundle(call(GET_BUY_INTENT, data));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return readBundle(call(GET_PURCHASES, data));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				return readInt(call(CONSUME_PURCHASE, data));
			}
		}
	}
}
