/*
 * Shows the signed-in user's cars from the server and lets the user choose a default car, delete
 * the current car, or activate a lent car. Every server call is a Volley request with token,
 * timestamp, nonce and signature headers, and each answer updates the shared app object or this
 * screen's fields. Activation runs as a chain: activate click, activateDialog, doGetCarInfo and an
 * LE scan, then onLeScan, message 0 to connect, and a seed broadcast. That leads on to
 * dogetShareBleKey, an issign broadcast, doActivateShareBleKey, and doSelectCar(devid, false),
 * which closes the screen. Deletion instead sends numbered key packets, one per keystate
 * broadcast, and calls doDeleteCar once the counter reaches 0x26. showloading registers
 * mGattUpdateReceiver and every end path unregisters it, while mesHandler times out each stage.
 */
package com.rendavio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.BleScanRecord;
import com.utils.CommonUtils;
import com.utils.ConvertUtils;
import com.utils.DialogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 车辆管理
public class VehicleManageActivity extends BaseAct {

	private Activity curact = null;
	private CtrApp app;
	/**
	 * Row count the adapter reports; it is set from cardataA's length on success and reset to 0
	 * when the list request fails, so the list empties rather than reading a null array.
	 */
	private int total;
	private Intent intent;
	private TextView ble_add;
	private TextView qrcode_add;
	private ListView carlistv;
	/**
	 * devid of the row whose delete was confirmed; the broadcast receiver reads it later, when the
	 * key sequence ends, to call doDeleteCar.
	 */
	private int delete_devid;

	/**
	 * The loading dialog currently showing, or null; its dismiss listener clears it, and every end
	 * path dismisses it only while the activity is not destroyed.
	 */
	private Dialog loadingDialog;
	
	/**
	 * Car array from the last successful list request; row positions index straight into it.
	 */
	private JSONArray cardataA;
	/**
	 * The "data" object from carInfoDetail for the car being activated; the receiver and
	 * getSharingKey read its "lendinfo", so activation steps depend on doGetCarInfo having
	 * succeeded first.
	 */
	private JSONObject cardataLend;

	
	/**
	 * Set by the activate click and used to start and stop the LE scan; onPause stops the scan and
	 * nulls it.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	private String device_sn="";
	/**
	 * Decimal string form of the target's MAC, built in doGetCarInfo and compared with each scan
	 * record's parsed id in onLeScan.
	 */
	private String ble_mac;
	/**
	 * Key id from the lend info, handed to the BLE service by message 0 before it connects.
	 */
	private String keyid="";
	private String key;
	/**
	 * Index written into byte 0 of each delete key packet. The delete flow sets it to 0x20, and
	 * the receiver sends and increments while it is below 0x26; at 0x28, the start and post-delete
	 * value, a keystate broadcast sends nothing.
	 */
	private int keynum=0x28;
	/**
	 * Set in onDestroy so late network answers do not rebuild the list or start an activation.
	 */
	private boolean isdestroy=false;
	/**
	 * Address of the matched device from onLeScan, used by message 0 to connect.
	 */
	private String addr;
	/**
	 * Text for the timeout dialog of message 1; each activation stage overwrites it, so the dialog
	 * names the last stage reached.
	 */
	private String msg_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vehiclemanage);

		curact = this;
		app = (CtrApp) getApplication();
		intent = getIntent();

		qrcode_add = (TextView) findViewById(R.id.qrcode_add);
		qrcode_add.setOnClickListener(ocl);

		ble_add = (TextView) findViewById(R.id.ble_add);
		ble_add.setOnClickListener(ocl);

		carlistv = (ListView) findViewById(R.id.carlistv);
		// Clicking a row selects that car as the default; the delete, change and activate labels
		// inside a row have their own listeners set in getView.
		carlistv.setOnItemClickListener(itemClickListener);
		
		ImageButton time_backbtn=(ImageButton) findViewById(R.id.time_backbtn);
		time_backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curact.finish();
			}
		});

		
	}

	/**
	 * The BLE add screen is started plainly, but the QR add screen uses request code 1 so its
	 * result can close this screen too.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.ble_add:
				Intent bleIntent = new Intent(curact, BleAddActivity.class);
				startActivity(bleIntent);
				break;

			case R.id.qrcode_add:
				Intent scanIntent = new Intent(curact, ScanAddActivity.class);
				startActivityForResult(scanIntent, 1);
				break;
			}
		}
	};

	/**
	 * position matches the index in cardataA because the adapter builds row i from element i.
	 */
	private AdapterView.OnItemClickListener itemClickListener = (parent, view, position,
			id) -> {
		try {
			JSONObject car = cardataA.getJSONObject(position);
			int activate = car.getInt("activate");
			// An inactive car (activate == 0) cannot become the default; the user must activate it
			// from its row first.
			if (activate == 0) {
				Toast.makeText(curact, R.string.car_activate_tips, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			int devid = car.getInt("devid");
			// true marks a user pick: doSelectCar then closes the current BLE link and shows the
			// "selected" toast instead of the activation one.
			doSelectCar(devid,true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The list is fetched on every resume, so edits or additions made on screens started from
		// here show when the user comes back.
		doGetCarList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the scan here means a scan begun by doGetCarInfo does not keep running while
		// the screen is hidden.
		if (mBluetoothAdapter!=null){
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mBluetoothAdapter=null;
		}
		try {
			// unregisterReceiver throws when the receiver is not registered, which is the usual
			// case when no loading dialog was shown, so the exception is ignored.
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending messages keeps queued timeouts from touching the finished activity.
		isdestroy=true;
		mesHandler.removeMessages(1);
		mesHandler.removeMessages(2);
		mesHandler=null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Request 1 is the QR add screen; a result code of 1 from it closes this screen as
			// well.
			if (resultCode==1)finish();
			break;
		case 2:
			// The answer to the enable-Bluetooth request.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(curact, "未开启蓝牙，无法激活设备", Toast.LENGTH_SHORT).show();
				break;
			}
			if (resultCode == RESULT_OK) {
				// Once Bluetooth is on, camera and coarse location are checked, and if either is
				// missing all three permissions are requested; nothing here resumes activation, so
				// the user taps activate again.
				int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
				int locationPermission
						= ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
				if(cameraPermission != PackageManager.PERMISSION_GRANTED
						|| locationPermission != PackageManager.PERMISSION_GRANTED){
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA,
									Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION},
							0);
					return;
				}
				break;
			}
			break;
		}

	}

	/**
	 * Builds one row per element of cardataA; it reads the outer fields cardataA, total and app,
	 * so a new adapter is set whenever the list changes.
	 */
	private class CarListAdapter extends BaseAdapter {
		private LayoutInflater mInflator;

		public CarListAdapter(Context context) {
			mInflator = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return total;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on every call and the recycled view is not reused, so
			// visibility set below always starts from the layout's defaults.
			view = mInflator.inflate(R.layout.listitem_vehicle, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.carno = (TextView) view.findViewById(R.id.carno);
			viewHolder.lend = (TextView) view.findViewById(R.id.lend);
			viewHolder.select = (ImageView) view.findViewById(R.id.select);
			viewHolder.change = (TextView) view.findViewById(R.id.change);
			viewHolder.delete = (TextView) view.findViewById(R.id.delete);
			viewHolder.activate = (TextView) view.findViewById(R.id.activate);
			viewHolder.end_time = (TextView) view.findViewById(R.id.end_time);
			viewHolder.time = (TextView) view.findViewById(R.id.time);
			view.setTag(viewHolder);

			
			
			try {
				JSONObject car = cardataA.getJSONObject(i);

				String carno = car.getString("carno");
				viewHolder.carno.setText(carno);

				
				// car_role 0 marks a borrowed car: it shows the lend label, hides change and
				// delete, and shows lend_time; any other role shows service_time.
				int car_role = car.getInt("car_role");
				if (car_role == 0) {
					viewHolder.lend.setVisibility(View.VISIBLE);
					viewHolder.change.setVisibility(View.INVISIBLE);
					viewHolder.delete.setVisibility(View.INVISIBLE);
					viewHolder.end_time.setText("借用到期时间");
					viewHolder.time.setText(car.getString("lend_time"));
				}else {
					viewHolder.end_time.setText("服务到期时间");
					viewHolder.time.setText(car.getString("service_time"));
				}
				
				int activate = car.getInt("activate");
				if (activate == 0) viewHolder.activate.setVisibility(View.VISIBLE);
				
				int devid = car.getInt("devid");
				// The select mark appears only on the row whose devid matches the app's current
				// default car.
				if (devid == app.devid) viewHolder.select.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				System.out.println("try-- error");
				e.printStackTrace();
			}

			viewHolder.change.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the devid cannot be read, the edit screen still opens, but without the
					// "devid" extra.
					Intent intent = new Intent(curact, EditActivity.class);
					try {
						int devid = cardataA.getJSONObject(i).getInt("devid");
						intent.putExtra("devid", devid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
			});
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						delete_devid = cardataA.getJSONObject(i).getInt("devid");
						// Deletion starts only for the current default car, with the BLE service's
						// secret flag at 1 and the network reported available; any other case only
						// shows the tip.
						if ((delete_devid==app.devid) && (app.mBluetoothLeService.getSecretflg()==1) && (app.networkavailable>0))
								deleteDialog(delete_devid);
						else Toast.makeText(curact, R.string.delete_car_tips, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			viewHolder.activate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final BluetoothManager bluetoothManager =
							(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					// The adapter is kept in the field because doGetCarInfo later starts the scan
					// with it.
					mBluetoothAdapter = bluetoothManager.getAdapter();

					// Checks if Bluetooth is supported on the device.
					if (mBluetoothAdapter == null) {
						Toast.makeText(curact, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// Request code 2 brings the answer to onActivityResult, which handles the
					// permissions but does not continue the activation.
					if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
						final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 2);
						return;
					}
					// The LE scan needs location permission; without it the permissions are
					// requested and this click ends.
					int locationPermission
							= ContextCompat.checkSelfPermission(curact, Manifest.permission.ACCESS_COARSE_LOCATION);
					if(locationPermission != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(curact,
								new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION},
								0);
						return;
					}
					
					try {
						int devid = cardataA.getJSONObject(i).getInt("devid");
						activateDialog(devid);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			
			
			return view;
		}


		
	}

	static class ViewHolder {
		TextView carno;
		TextView lend;
		ImageView select;
		TextView change;
		TextView delete;
		TextView activate;
		TextView end_time;
		TextView time;
	}

	/**
	 * On confirm, the loading dialog also registers the receiver that drives the key sequence.
	 * Trace: packet 0x20 goes out after 1 s, then keystate broadcasts send 0x21 to 0x25, and the
	 * sixth broadcast, with keynum at 0x26, calls doDeleteCar.
	 */
	private void deleteDialog(final int devid) {
		DialogUtil.showDialog(curact, getResources().getString(R.string.delete_car),
				true, new View.OnClickListener() {
					public void onClick(View v) {
						showloading(curact);
						// Message 2 is the 10 s failure timeout; the receiver removes it once the
						// sequence reaches 0x26.
						mesHandler.sendEmptyMessageDelayed(2, 10000);
						keynum=0x20;
						// The first packet waits 1 s after the receiver is registered, so a
						// keystate broadcast sent in reply can be received.
						new Handler().postDelayed(new Runnable(){
						    public void run() {
						    	byte[] key=new byte[43];
								key[0]=(byte)keynum;
								app.mBluetoothLeService.sendKeyData(2,key, (byte) 0);
								keynum++;
						    } 
						 }, 1000); 
					}
				}, null);
	}
	
	/**
	 * The loading dialog is shown first because showloading registers the receiver that the whole
	 * activation chain relies on.
	 */
	private void activateDialog(final int devid) {
		DialogUtil.showDialog(curact, getResources().getString(R.string.activate_car),
				true, new View.OnClickListener() {
					public void onClick(View v) {
						showloading(curact);
						doGetCarInfo(devid);
					}
				}, null);
	}

	private String doGetCarList() {

		// pagesize=-1 is sent together with page=0 for the list request.
		String url = app.apiaddr + "aodsmart/carList?flag=0&page=0&pagesize=-1";
		RequestQueue rq = app.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("aabbcc", "response -> " + response);

				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");

					if (status == 200) {
						JSONObject data = jsonObject.getJSONObject("data");
						cardataA = data.getJSONArray("list");
						total=cardataA.length();
						// A destroyed activity gets no new adapter; the data fields are still
						// updated.
						if (!isdestroy) carlistv.setAdapter(new CarListAdapter(curact));
					} else {
						String msg = jsonObject.getString("message");
						Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();

						// On a non-200 status the list is cleared, so total becomes 0 and getView
						// is never asked for rows.
						cardataA =null;
						total=0;
						if (!isdestroy) carlistv.setAdapter(new CarListAdapter(curact));
					}
				} catch (JSONException e) {
					Log.e("aabbcc", e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("aabbcc", error.getMessage(), error);
				Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> hashMap = new HashMap<>();
				return hashMap;
			}

			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				// The timestamp is in seconds. The nonce joins the millisecond clock and a random
				// non-negative int as text, so a clock of 1000 and a random 7 give "10007".
				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				// The signed string copies the query parameters in the "{key=value,...}" form,
				// because this GET request has no body parameters to sign.
				String signature = CtrApp.getmySignature("{flag=0,page=0,pagesize=-1}", app.token, timestamp, nonces);

				headers.put("token", app.token);
				headers.put("timestamp", timestamp);
				// The nonce header carries a fixed prefix, but the signature is computed over the
				// nonce without it.
				headers.put("nonce", "aod12346" + nonces);
				headers.put("signature", signature);

				return headers;
			}
		};
		rq.add(sr);

		return "123";
	}
	
	private String doSelectCar (final int devid, final boolean toast_show) {
		// Taps within the window of isFastClick(2) are dropped, and the toast shows only while
		// CommonUtils.msgflg is below 3.
		if (CommonUtils.isFastClick(2)) {
			if(CommonUtils.msgflg<3)
				Toast.makeText(curact, R.string.click_fast_tips, Toast.LENGTH_SHORT).show();
			return null;
		}
		showloading(curact);
		String url = app.apiaddr + "aodsmart/appDefalultCarSelect";
		RequestQueue rq = app.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("aabbcc", "response -> " + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					if (status == 200) {
						JSONObject data = jsonObject.getJSONObject("data");
						if (data !=null) {
							// The app's car fields are reset before being filled, so nothing of
							// the old car survives. A missing key in carinfo or DevInfo throws
							// JSONException, which skips saveuserinfo and leaves the later fields
							// at these reset values.
							app.carno="" ;
							app.sn="" ;
							app.devid=0;
							app.ble_mac="" ;
							app.ble_addr="" ;
							app.lendid=0;
							app.bt_key="";
							app.key_id = "0";

							JSONObject carinfo = data.getJSONObject("carinfo");
							if (carinfo !=null){
								app.carno= carinfo.getString("carno");
							}
							JSONObject devinfo = data.getJSONObject("DevInfo");
							if (devinfo !=null){
								app.devid=devinfo.getInt("devid");
								app.sn=devinfo.getString("sn");
								app.service_time=devinfo.getLong("service_time");
								app.bt_key=devinfo.getString("ble_key");

								String str=devinfo.getString("ble_mac");

								// Spaces are removed and "0000" is prefixed, so six MAC bytes in
								// hex become sixteen hex digits, the eight bytes of a long; that
								// long is kept in decimal form.
								str=str.replace(" ", "");
								byte[] b=ConvertUtils.hexStr2Bytes("0000"+str);
								long l1=ConvertUtils.byteArray2long(b);
								app.ble_mac=String.valueOf(l1);
								// The address saved by onLeScan under this serial number is
								// restored, or "" if this car was never found by a scan here.
								SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
								app.ble_addr = sp.getString(app.sn, "");
							}
							JSONObject borrowinfo=data.optJSONObject("BorrowInfo");
							if (borrowinfo !=null){
								app.key_id=borrowinfo.optString("key_id_dec");
								System.out.println("打印一下这个keyid88=="+app.key_id);
							}
						}
						app.user_role=1;
						app.saveuserinfo();
						// Only a user pick closes the link here; on the activation path the
						// receiver already closed it on the issign broadcast.
						if (app.mBluetoothLeService != null && toast_show) {
							app.mBluetoothLeService.disconnect();
							app.mBluetoothLeService.setSecretflg(0);
					    	app.mBluetoothLeService.ble_close();
					    }

						// The loading dialog is dismissed and the screen finished only while a
						// state-change listener is set; without one the dialog stays up on
						// success.
						if (mOnBleStateChangeListener !=null) {
							mOnBleStateChangeListener.onBleStateChange(0);
							// On the activation path (toast_show false) the response waits 2 s
							// before the success toast and finish.
							if (!toast_show ) {
								try {
									Thread.sleep(2000);
			                    } catch (InterruptedException e1) {
			                    	e1.printStackTrace();
			                    }
							}
							if (loadingDialog != null && !curact.isDestroyed()) {
								loadingDialog.dismiss();
								loadingDialog = null;
							}
							
							if (toast_show ) Toast.makeText(curact, R.string.select_car_succes, Toast.LENGTH_SHORT).show();
							else Toast.makeText(curact, "激活成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					} else {
						// A non-200 answer keeps the screen open and shows the server's message.
						if (loadingDialog != null && !curact.isDestroyed()) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						String msg = jsonObject.getString("message");
						Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e("aabbcc", e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("aabbcc", error.getMessage(), error);
				if (loadingDialog != null && !curact.isDestroyed()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> hashMap = new HashMap<>();
				hashMap.put("devid", ("" + devid));
				return hashMap;
			}
			
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				// Here the signed string is the parameter map's toString, so it matches the body
				// the request sends.
				String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, nonces);

				headers.put("token", app.token);
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nonces);
				headers.put("signature", signature);

				return headers;
			}
		};
		rq.add(sr);
		
		return "123";
	}
	
	private String doDeleteCar (final int devid) {

		String url = app.apiaddr + "aodsmart/carDel";
		RequestQueue rq = app.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("aabbcc", "response -> " + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// Any answer from the server ends the BLE link and the loading state. The
					// receiver is unregistered as well, so no further key broadcasts are handled.
					app.mBluetoothLeService.disconnect();
					app.mBluetoothLeService.setSecretflg(0);
			    	app.mBluetoothLeService.ble_close();
				
					if (loadingDialog != null && !curact.isDestroyed()) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
				
					try {
		       	        unregisterReceiver(mGattUpdateReceiver);
		       	    } catch (Exception e) {	
		       	    }
					if (status == 200) {
						Toast.makeText(curact, R.string.detele_car_succes, Toast.LENGTH_SHORT).show();
						// The list is requested again so the deleted car disappears from it.
						doGetCarList();
						// Putting keynum back to 0x28 makes later keystate broadcasts send nothing
						// until a new delete sets it to 0x20.
						keynum=0x28;
						SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
						Editor editor=sp.edit();
						// The address onLeScan saved under this serial number is removed, so a car
						// added again must be scanned anew.
						editor.remove(app.sn);
						editor.commit();

						app.carno="";
						app.lendid= 0;
						app.devid= 0;
						app.sn= "";
						app.ble_mac="";
						app.ble_addr="";
						app.bt_key="";
						app.key_id = "0";
						
						app.saveuserinfo();
					} else {
						String msg = jsonObject.getString("message");
						Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e("aabbcc", e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("aabbcc", error.getMessage(), error);
				Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
				app.mBluetoothLeService.disconnect();
				app.mBluetoothLeService.setSecretflg(0);
		    	app.mBluetoothLeService.ble_close();
			
				if (loadingDialog != null && !curact.isDestroyed()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			
				try {
	       	        unregisterReceiver(mGattUpdateReceiver);
	       	    } catch (Exception e) {	
	       	    }
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> hashMap = new HashMap<>();
				hashMap.put("devid", ("" + devid));
				return hashMap;
			}

			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, nonces);

				headers.put("token", app.token);
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nonces);
				headers.put("signature", signature);

				return headers;
			}
		};
		rq.add(sr);

		return "123";
	}

	private void showloading(Context mContext) {

		// The local dialog shadows the field; it is stored into the field only after it is shown.
		Dialog loadingDialog = new Dialog(mContext, R.style.Dialog2);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.popup_public_loding);
		loadingDialog.setCanceledOnTouchOutside(false);

		ImageView imageView = (ImageView) loadingDialog.findViewById(R.id.loadingimg);
		Log.e("aabbcc", imageView.toString());
		AnimationSet set = new AnimationSet(true);

		// Spins around the image's centre, once every 500 ms, at constant speed and without end,
		// until the dialog is dismissed.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(500);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		set.addAnimation(rotate);

		imageView.startAnimation(set);
		loadingDialog.show();

		// Whether dismissed by code or by the back key, the field returns to null, so the null
		// checks elsewhere stay correct.
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				VehicleManageActivity.this.loadingDialog = null;
			}
		});
		this.loadingDialog = loadingDialog;
		IntentFilter intentFilter = makeGattUpdateIntentFilter();
		// Each loading dialog registers the receiver. Every end path unregisters inside try, since
		// it may already be gone. Only this app's own broadcasts reach it: their sender must hold
		// the app's permission.
		registerReceiver(mGattUpdateReceiver, intentFilter, BluetoothLeService.STATECHANG_PERMISSION, null);
	}
	
	/**
	 * The filter holds a single action, the state change that BluetoothLeService broadcasts.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.STATECHANG);
		return intentFilter;
	}
	
	/**
	 * Handles both flows, told apart by their extras: keystate drives deletion, while bluestate,
	 * seed, issign and issignsuccess drive activation. Missing extras default to false, 0 or null.
	 * Any exception is logged and dropped, including one from a null cardataLend when a seed
	 * arrives outside activation.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			try{
				final String action = intent.getAction();
				
				boolean keystate = intent.getBooleanExtra("keystate", false);
				boolean bluestate = intent.getBooleanExtra("bluestate", false);
			
				byte[] seed = intent.getByteArrayExtra("seed");
				boolean isLinked = intent.getBooleanExtra("islinked", false);
				boolean issign = intent.getBooleanExtra("issign", false);

				int islinksuccess = intent.getIntExtra("islinksuccess", 0);
				int issignsuccess = intent.getIntExtra("issignsuccess", 0);

				System.out.println("收到广播了吗===vehice" + action + "==" + bluestate + isLinked + islinksuccess + seed);

				// Each keystate broadcast sends the packet numbered by keynum and moves it on by
				// one, so the steps stay in order even if broadcasts come slowly.
				if (keystate && keynum<0x26) {
					byte[] key=new byte[43];
					key[0]=(byte)keynum;
					app.mBluetoothLeService.sendKeyData(2,key, (byte) 0);
					keynum++;
				}else if (keystate && keynum==0x26){
					
					// Once all packets are sent, the delete timeout is removed before the server
					// call so it cannot report a failure.
					app.mBluetoothLeService.sendFitCmd(false);
					CtrApp.autolock = false;
					mesHandler.removeMessages(2);
					doDeleteCar(delete_devid);

				}

				// Each bluestate broadcast pushes the stage timeout 18 s further out.
				if (bluestate) {
					mesHandler.removeMessages(1);
					mesHandler.sendEmptyMessageDelayed(1, 18000);
				}
				// The seed goes to the server as hex text, together with the lend id; the signed
				// answer comes back in dogetShareBleKey.
				if(seed != null){
					msg_text = "验证未完成";
					dogetShareBleKey(cardataLend.getJSONObject("lendinfo").getInt("lendid"),
							ConvertUtils.byte2HexStr2(seed));
				}
				// A signed result closes the link before the server is asked to activate the key,
				// since doSelectCar then makes the car the default.
				if (issign){
					mesHandler.removeMessages(1);
					app.mBluetoothLeService.disconnect();
					app.mBluetoothLeService.setSecretflg(0);
					app.mBluetoothLeService.ble_close();
					doActivateShareBleKey(cardataLend.getJSONObject("lendinfo").getInt("lendid"));

				}
				// When issignsuccess equals 11, the timeout dialog is brought forward to 0.5 s
				// with the sign-failure text.
				if(issignsuccess == 11){
					msg_text = "验签失败";
					mesHandler.removeMessages(1);
					mesHandler.sendEmptyMessageDelayed(1, 500);
				}
			}catch(Exception e){
				Log.e("aabbaa", "vehile Try--mGattUpdateReceiver");
			}
		}
	};
	/**
	 * Message 0 connects to the scanned device, 1 is the activation stage timeout that shows
	 * msg_text, and 2 is the delete timeout.
	 */
	private Handler mesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				app.mBluetoothLeService.setKeyid(keyid,4);
				app.mBluetoothLeService.setAddcar(true);
				// addr was set by onLeScan before it posted this message, so it is filled when the
				// message runs.
				app.mBluetoothLeService.connect(addr.trim(),12);
				break;
			case 1:

				if (loadingDialog != null && !curact.isDestroyed()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// The link is torn down only when the secret flag is not 1; a link already at flag
				// 1 is kept.
				if (app.mBluetoothLeService.getSecretflg()!=1) {
					// onPause already stopped the scan and dropped the adapter.
					if (mBluetoothAdapter != null)
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					app.mBluetoothLeService.disconnect();
					app.mBluetoothLeService.setSecretflg(0);
					app.mBluetoothLeService.ble_close();
				}
				// The dialog's button adds no action of its own; the text comes from msg_text as
				// last set by the flow.
				DialogUtil.showDialogSingleButton(curact, msg_text,
						getResources().getString(R.string.go_back), new View.OnClickListener() {
							public void onClick(View v) {
							}
						});
				System.out.println("打印一下 20s " + app.mBluetoothLeService.state.isbleconnected());
				break;
			case 2:

				if (loadingDialog != null && !curact.isDestroyed()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				try {
		       	        unregisterReceiver(mGattUpdateReceiver);
		       	 } catch (Exception e) {	
		       	 }
				// The delete timeout only reports failure and does not close the BLE link.
				Toast.makeText(curact, "车辆删除失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Looks for the device whose parsed id equals ble_mac, saves its address, and hands over to
	 * message 0 to connect.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (this) {
            	// BleScanRecord keeps its parse result in static fields, so it is reset before
            	// each parse and the callback is synchronized while it reads them; any g_check
            	// other than 0 drops the record.
            	BleScanRecord.g_check=-1;
    		 	BleScanRecord.parseFromBytes(scanRecord);
				if(BleScanRecord.g_check !=0){
					return;
				}
    		 	Log.d("aabbcc", "sn:" + BleScanRecord.g_devid+" addr:"+device.getAddress()+" name:"+device.getName()+"==="+device_sn+"==="+ble_mac);
	            // ble_mac holds the decimal string built in doGetCarInfo, so it only matches once
	            // that request has succeeded.
	            if(device_sn!=null) {if(ble_mac.equals(BleScanRecord.g_devid)){
	            	app.ble_addr=device.getAddress();
	            	addr = device.getAddress();

	            	System.out.println("==dev_name: " + BleScanRecord.g_devid+ "app dev_name: "+device_sn+"==addr: "+addr+"===ble_mac: "+ble_mac);
	            	System.out.println("==找到了");
	            	msg_text = "连接蓝牙超时";
		            //按设备sn保存找到的设备地址
		    		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
					// Saving the address under the serial number lets doSelectCar restore it as
					// app.ble_addr later.
					Editor editor=sp.edit();
					editor.putString(device_sn, device.getAddress());
					editor.commit();

					// The scan stops at the first match, and the connect is posted 800 ms later.
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mesHandler.sendEmptyMessageDelayed(0, 800);
	            }}
	            
            }
        }
    };
	/**
	 * Fetches the lend details for the chosen car and starts the search for it; the receiver
	 * registered by activateDialog must already be in place.
	 */
	private String doGetCarInfo(final int devid) {
		String url = app.apiaddr + "aodsmart/carInfoDetail?devid=" +devid;
		RequestQueue rq = app.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("aabbcc", "response -> " + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					if (status == 200) {
						// A screen destroyed meanwhile starts no activation.
						if (isdestroy)
							return;
						// cardataLend must be set before the scan starts, because the seed and
						// issign branches of the receiver read its lendinfo.
						cardataLend = jsonObject.getJSONObject("data");
						device_sn = cardataLend.getJSONObject("devinfo").getString("sn");
						keyid=cardataLend.getJSONObject("lendinfo").getString("key_id_dec");
						System.out.println("打印一下这个keyid00=="+keyid);
						
						// The same conversion as in doSelectCar, so this value matches what the
						// scan record parser reports for the device.
						String str=cardataLend.getJSONObject("devinfo").getString("ble_mac");
						str=str.replace(" ", "");
						byte[] b=ConvertUtils.hexStr2Bytes("0000"+str);
						long l1=ConvertUtils.byteArray2long(b);
						ble_mac=String.valueOf(l1);

						// Message 1 is the 20 s timeout covering the scan and the later stages,
						// which bluestate broadcasts may extend.
						mesHandler.removeMessages(1);
						mesHandler.sendEmptyMessageDelayed(1, 20000);
						if (app.mBluetoothLeService != null) {
							// The service is sent its message 6 and its current link is closed
							// before scanning for the new device.
							app.mBluetoothLeService.mhandler.removeMessages(6);
							app.mBluetoothLeService.mhandler.sendEmptyMessage(6);
							app.mBluetoothLeService.disconnect();
							app.mBluetoothLeService.setSecretflg(0);
					    	app.mBluetoothLeService.ble_close();
					    }
						// mBluetoothAdapter is set by the activate click that leads here. If the screen
						// paused since, onPause dropped it and no scan starts: the timeout reports it.
						if (mBluetoothAdapter != null)
							mBluetoothAdapter.startLeScan(mLeScanCallback);
						 // Until onLeScan finds the device, the timeout reports that no device was
						 // found.
						 msg_text = "未搜索到设备";
						
					} else {
						// A failed lookup ends the flow here, so the receiver is unregistered.
						try {
			       	        unregisterReceiver(mGattUpdateReceiver);
			       	    } catch (Exception e) {	
			       	    }
						String msg = jsonObject.getString("message");
						Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e("aabbcc", e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
	       	        unregisterReceiver(mGattUpdateReceiver);
	       	    } catch (Exception e) {	
	       	    }
				Log.e("aabbcc", error.getMessage(), error);
				Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> hashMap = new HashMap<>();
				return hashMap;
			}
			
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				String signature = CtrApp.getmySignature("{devid="+devid+"}", app.token, timestamp, nonces);

				headers.put("token", app.token);
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nonces);
				headers.put("signature", signature);

				return headers;
			}
		};
		rq.add(sr);

		return "123";
	}
	
	/**
	 * Sends the device's seed to the server and passes the signed reply to the device. It is
	 * called from the receiver, which guards against exceptions.
	 */
	private String dogetShareBleKey(final int lendid, final String seed) {
		String url = app.apiaddr + "digitallend/getShareBleKey";
		RequestQueue rq = app.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("aabbcc", "response -> " + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");

					if (status == 200) {
						JSONObject data = jsonObject.getJSONObject("data");
						String sign = data.getString("sign");
						app.bt_key = data.getString("ble_key");

						// A 58-byte frame: bytes 0 to 41 are the sharing key and the signature
						// starts at byte 42, so the decoded sign must be at most 16 bytes.
						byte[] keys=new byte[58];
						byte[] bytes=ConvertUtils.hexStr2Bytes(sign);
						System.arraycopy(getSharingKey(),0,keys,0,getSharingKey().length);
						System.arraycopy(bytes,0,keys,42,bytes.length);
						app.mBluetoothLeService.Ble_Authmsg(3,keys);

					} else {
						String msg = jsonObject.getString("message");
						Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e("aabbcc", "try-- docheckBind" + e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("aabbcc", error.getMessage(), error);
				Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> hashMap = new HashMap<>();
				hashMap.put("lendid", lendid + "");
				hashMap.put("seed", seed);
				return hashMap;
			}
			
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				// The signature covers the two body parameters, the map's toString matching what
				// is posted.
				String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, nonces);

				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nonces);
				headers.put("token", app.token);
				headers.put("signature", signature);

				return headers;
			}
		};
		rq.add(sr);

		return "123";
	}

	/**
	 * Asks the server to activate the shared key; on success the returned devid becomes the
	 * default car and the screen closes.
	 */
	private String doActivateShareBleKey(final int lendid) {
		String url = app.apiaddr + "digitallend/activateShareBleKey?lendid=" +lendid;
		RequestQueue rq = app.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("aabbcc", "response -> " + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");

					if (status == 200) {
						final JSONObject data = jsonObject.getJSONObject("data");
						final int devid = data.getInt("devid");
						 // toast_show false selects the activation path in doSelectCar, with its 2
						 // s wait and the activation toast.
						 doSelectCar(devid,false);
						
					} else {
						if (loadingDialog != null && !curact.isDestroyed()) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						String msg = jsonObject.getString("message");
						Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.e("aabbcc", e.getMessage(), e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("aabbcc", error.getMessage(), error);
				if (loadingDialog != null && !curact.isDestroyed()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> hashMap = new HashMap<>();
				return hashMap;
			}

			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				String signature = CtrApp.getmySignature("{lendid="+lendid+"}", app.token, timestamp, nonces);

				headers.put("token", app.token);
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nonces);
				headers.put("signature", signature);

				return headers;
			}
		};
		rq.add(sr);

		return "123";
	}
	/**
	 * Builds the 42-byte key: byte 0 holds 42, bytes 1 to 3 the key type, auth value and 1, the
	 * key id ends at byte 13, and create and end times start at bytes 14 and 18. If JSON or
	 * encoding fails, the partly filled array is still returned.
	 */
	private byte[] getSharingKey() {
		byte[] bt_key = new byte[42];
		try {
			JSONObject lendinfo=cardataLend.getJSONObject("lendinfo");
			// Java's "UTF-16" adds a two-byte byte order mark, so a remark of "abc" takes 8 bytes
			// and fills bytes 34 to 41.
			byte[] remark = lendinfo.getString("remark").trim().getBytes("UTF-16");
			// The remark is right-aligned, so only its last 42 bytes fit: the front of a longer
			// one is dropped.
			int len = Math.min(remark.length, 42);
			System.arraycopy(remark, remark.length - len, bt_key, 42 - len, len);
			// The header bytes are written after the remark and overwrite it, so only remark bytes
			// at 22 to 41 remain.
			bt_key[0] = 42;
			bt_key[1] = (byte) lendinfo.getInt("key_type");
			bt_key[2] = (byte) lendinfo.getJSONObject("auth").getInt("auth_value");
			bt_key[3] = 1;
			// The decimal key id is turned to hex and then bytes, and placed right-aligned to end
			// at byte 13; for example, 4660 gives "1234", which is two bytes placed at 12 and 13.
			byte[] keyid = ConvertUtils.hexStr2Bytes(Long.toHexString(lendinfo.getLong("key_id_dec")));
			System.arraycopy(keyid, 0, bt_key, 14  - keyid.length, keyid.length);
			byte[] start=ConvertUtils.long2BytesArray(lendinfo.getLong("create_time"));
			System.arraycopy(start, 0, bt_key, 14, start.length);
			byte[] end=ConvertUtils.long2BytesArray(lendinfo.getLong("end_time"));
			System.arraycopy(end, 0, bt_key, 18, end.length);
		
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}
		return bt_key;
	}
	
}
