/*
 * Shows the vehicle's PEPS option switches and writes the edited settings back through the app's
 * Bluetooth LE service. Option names come from the server's getConfigName call, which caches them
 * in the "login" preferences under "peps", or from that cache when offline or when the request
 * fails. Once names are set, the service is sent command 4, and the list appears only when a
 * broadcast delivers the pepsdata bytes, which the adapter reads and edits in place. The save
 * button sends those same bytes with command 5, and a broadcast with keystate true shows a success
 * dialog that closes the screen.
 */
package com.rendavio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.CommonUtils;
import com.utils.ConvertUtils;
import com.utils.DialogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarSetActivity extends BaseAct {

	private ImageButton bt_return;

	private CtrApp app;

	private ListView gv_main;
	private Activity curact;
	private Button enter_ok;
	/**
	 * Option names; entry i labels row i, which maps to pepsByte[i + 2].
	 */
	private JSONArray jsonArray;
	private ProgressBar probar;
	/**
	 * Raw configuration from the broadcast; the first two bytes are not shown as rows, and each
	 * later byte is 0 for off, 1 for on, or any other value for a hidden row. The adapter's
	 * toggles write into this array directly.
	 */
	private byte[] pepsByte;
	private boolean isdestroy = false;

	// Receives the PEPS configuration bytes and the save result from the service.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final String action = intent.getAction();
				byte[] pepsdata = intent.getByteArrayExtra("pepsdata");
				boolean keystate = intent.getBooleanExtra("keystate", false);
				System.out.println("收到广播了吗===carset" + action + "=="
						+ (pepsdata == null) + keystate);
				if (pepsdata != null) {
					System.out.println("打印一下pepsdata："
							+ ConvertUtils.byte2HexStr(pepsdata));
					probar.setVisibility(View.INVISIBLE);
					// Stored before the adapter is built because getCount and getView read the
					// field. A later pepsdata broadcast replaces the array and rebuilds the list,
					// dropping unsaved toggles.
					pepsByte = pepsdata;
					// isdestroy is set only in onDestroy, so this check skips UI work once the
					// activity is gone.
					if (!isdestroy) {
						gv_main.setAdapter(new MyAdapter(curact));
					}
					enter_ok.setClickable(true);
				}
				// keystate and pepsdata are checked independently, so one broadcast can both
				// refresh the list and report a save.
				if (keystate && !isdestroy) {
					DialogUtil.showDialogSingleButton(curact,
							getResources().getString(R.string.save_seccess),
							getResources().getString(R.string.i_know),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									finish();
								}
							});
				}  
			} catch (Exception e) {
				// Any failure in this handler is only logged; the list and save button stay as
				// they were.
				Log.e("aabbaa", "carset Try--mGattUpdateReceiver");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carset);
		gv_main = (ListView) findViewById(R.id.gv_main);
		curact = this;
		app = (CtrApp) this.getApplication();
		bt_return = (ImageButton) findViewById(R.id.bt_return);
		bt_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				curact.finish();
			}
		});
		enter_ok = (Button) findViewById(R.id.enter_ok);
		probar = (ProgressBar) findViewById(R.id.progresscircle);

		probar.setVisibility(View.VISIBLE);

		// networkavailable above zero takes the server path; zero or below goes straight to the
		// cache.
		if (app.networkavailable > 0) {
			doGetPepsConfig();
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("login",
					Context.MODE_PRIVATE);
			String pepsset = sharedPreferences.getString("peps", "");
			// With no cached names the rows would have no labels, so the screen only offers a way
			// back, and the spinner is left visible.
			if (pepsset.equals("")) {
				DialogUtil.showDialogSingleButton(curact, "获取配置信息失败", getResources().getString(R.string.go_back), new View.OnClickListener() {

					@Override
						public void onClick(View v) {
							finish();
						}
					});
			} else {
				try {
					// Cached names stand in for the server's; a malformed cache is only printed,
					// leaving the spinner up and no command sent.
					jsonArray = new JSONArray(pepsset);
					app.mBluetoothLeService.sendKeyData(4, null, (byte) 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		enter_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap that CommonUtils reports as too fast is dropped; the toast appears only
				// while msgflg is below 3.
				if (CommonUtils.isFastClick(2)) {
					if (CommonUtils.msgflg < 3) {
						Toast.makeText(curact, R.string.click_fast,
								Toast.LENGTH_SHORT).show();
					}
					return;
				}
				System.out.println("打印一下peps列表："
						+ ConvertUtils.byte2HexStr(pepsByte));
				// Sends the whole array, including the two leading bytes as received and every row
				// the user toggled. The button is made clickable only in the receiver, after
				// pepsByte has been set.
				app.mBluetoothLeService.sendKeyData(5, pepsByte,
						(byte) 0);
			}
		});
		// Setting the listener made the button clickable again; saving stays off until the
		// receiver gets pepsdata.
		enter_ok.setClickable(false);

		// From Android 13 on, the receiver is registered as not exported, and before that it needs
		// a permission only this app holds, so only broadcasts from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
		}
	}

	/**
	 * Builds one row per byte after the first two of pepsByte, labelled from jsonArray. The
	 * receiver creates a new adapter for each pepsdata broadcast instead of notifying this one.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
        
		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
          
		@Override
		public int getCount() {
			if (pepsByte != null) {
				System.out.println("打印一下peps长度："
						+ (pepsByte.length - 2));
				// Example: an 8-byte array gives 6 rows, for indexes 2 through 7.
				return pepsByte.length - 2;
			} else {
				return 0;
			}
               
		}
          
		@Override
		public Object getItem(int position) {
			return null;
		}
          
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_carstyle_item, null);                          
				holder = new ViewHolder();
				holder.checkbox_text = (TextView) convertView.findViewById(R.id.checkbox_text);
				holder.checkBox = (ToggleButton) convertView.findViewById(R.id.checkbox);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled view still carries the listener of its previous row
			holder.checkBox.setOnCheckedChangeListener(null);

			try {
				// A recycled view may have been hidden and collapsed for an earlier row.
				holder.checkbox_text.setVisibility(View.VISIBLE);
				holder.layout.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
				convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Row position reads byte position + 2, so row 0 shows pepsByte[2] with jsonArray
				// entry 0.
				if(pepsByte[position + 2] == 0){
					holder.checkBox.setChecked(false);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkbox_text.setText(jsonArray.getString(position));
					System.out.println("打印一下peps0："
							+ pepsByte[position + 2]);
				} else if(pepsByte[position + 2] == 1) {
					holder.checkBox.setChecked(true);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkbox_text.setText(jsonArray.getString(position));
					System.out.println("打印一下peps1："
							+ pepsByte[position + 2]);
				} else {
					// Any other byte value hides the row. Its height is set to 1 instead of 0,
					// because the adapter still counts the row and the ListView keeps a
					// near-invisible slot for it.
					holder.checkBox.setVisibility(View.GONE);
					holder.checkbox_text.setVisibility(View.GONE);
					holder.layout.setVisibility(View.GONE);
					convertView.setVisibility(View.GONE);
					convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)); 
					System.out.println("打印一下pepsff："
							+ pepsByte[position + 2]);
				}
			} catch (JSONException e) {
				// If jsonArray has fewer entries than rows, getString throws. The row then keeps
				// the checkbox state just set but the text of whatever row the view showed before.
				System.out.println("打印一下peps：try-- catch");
				e.printStackTrace();
			}
				
			//为Checkbox添加监听器,即点击事件  
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
			    @Override  
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
			    	if(!isChecked){
			    		// Toggling edits pepsByte in place and nothing is sent until save; for
			    		// example, switching row 3 on sets pepsByte[5] to 1.
			    		pepsByte[position + 2] = 0;
			    	} else{
			    		pepsByte[position + 2] = 1;
			    	}
			    }  
			}); 
			return convertView;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag again if it was set; onDestroy is the only place that sets it.
		isdestroy = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isdestroy = true;
		try {
			// unregisterReceiver throws if the receiver is not registered, and that exception is
			// swallowed here.
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches option names with a signed GET. Volley's callbacks then continue the same flow as
	 * the offline path in onCreate.
	 */
	public String doGetPepsConfig() {
		String url;
		url = app.apiaddr + "aodsmart/getConfigName";

		// Save stays disabled while names are fetched; only the receiver enables it again.
		enter_ok.setClickable(false);

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("aabbcc", "response -> " + response);

						try {
							JSONObject json_temp = new JSONObject(response);
							// Only status 200 counts as success; any other status shows the
							// server's message, and both of its buttons close the screen.
							if (json_temp.getInt("status") == 200) {
								JSONObject data = json_temp
										.getJSONObject("data");
								if (data != null) {
									// A missing data object or chinese key throws JSONException,
									// which is only logged below, leaving the spinner shown and no
									// command sent.
									jsonArray = data.getJSONArray("chinese");

									SharedPreferences sharedPreferences = getSharedPreferences(
											"login", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
									editor.putString("peps", jsonArray.toString());
									// Cached for the offline path in onCreate and for the error
									// path below.
									editor.commit();
									app.mBluetoothLeService.sendKeyData(4, null, (byte) 0);
								}
							} else {
								String toast = json_temp.getString("message");
								if (!isdestroy) {
									DialogUtil.showDialog(curact, toast, true, new View.OnClickListener() {

										@Override
											public void onClick(View v) {
											finish();
										}
									}, new View.OnClickListener() {

										@Override
											public void onClick(View v) {
											finish();
										}
									});
								}
							}

						} catch (JSONException e) {
							Log.e("aabbcc", e.getMessage(), e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or HTTP failure, falls back to the cached names as onCreate
						// does offline, hiding the spinner only when there is no cache.
						Log.e("aabbcc", error.getMessage(), error);
						SharedPreferences sharedPreferences = getSharedPreferences("login",
								Context.MODE_PRIVATE);
						String pepsset = sharedPreferences.getString("peps", "");
						if (pepsset.equals("")) {
							probar.setVisibility(View.INVISIBLE);
							if (!isdestroy) {
								DialogUtil.showDialogSingleButton(curact, "获取配置信息失败", getResources().getString(R.string.go_back), new View.OnClickListener() {

									@Override
										public void onClick(View v) {
											finish();
										}
									});
							}
						} else {
							try {
								jsonArray = new JSONArray(pepsset);
								app.mBluetoothLeService.sendKeyData(4, null, (byte) 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// timestamp is in whole seconds. nsc is the millisecond time followed by the
				// decimal digits of a random non-negative int; for example, millis 1000 and random
				// 42 give "100042".
				String timestamp = "" + System.currentTimeMillis() / 1000;
				String nsc = "" + System.currentTimeMillis()
						+ ThreadLocalRandom.current().nextInt(0,Integer.MAX_VALUE);
				// The signature covers token, timestamp and nsc, without the prefix that the nonce
				// header adds.
				String signature = CtrApp.getmySignature("}", app.token, timestamp, nsc);
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nsc);
				headers.put("token", app.token);
				headers.put("signature", signature);

				return headers;
			}
		};

		app.getRequestQueue().add(stringRequest);
		return "123";
	}

	/**
	 * Only the service's STATECHANG action is matched, so the receiver gets no other broadcasts.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.STATECHANG);
		return intentFilter;
	}

	/**
	 * Child views of one row, stored as the row view's tag so that recycled views skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView checkbox_text;
		ToggleButton checkBox;
		RelativeLayout layout;
	}
}
