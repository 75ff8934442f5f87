/*
 * Lists the device's shared keys from the server and, when the lock is linked over Bluetooth,
 * first makes the lock's six key slots (numbers 32..37) match the server's list. onResume calls
 * dogetKeyList, whose response either draws the list at once or asks the Bluetooth service to read
 * the slots. The records come back as broadcasts to mGattUpdateReceiver: the first broadcast
 * triggers a second read, and the next one starts the comparison in keydataJSONObjectToTb_key.
 * synchronousSharingKey writes the first slot that differs, and the write's keystate broadcast
 * resumes the comparison at the next slot. Message 1 on mHandler is a timeout shared by fetching
 * and deleting, and each completion path cancels it.
 */
package com.rendavio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welvilin.Tb_key;
import com.utils.ConvertUtils;
import com.utils.DateUtil;
import com.utils.DialogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManageActivity extends BaseAct {

	private TextView ble_share;
	private TextView nfc_share;
	private Button record;
	private ListView keylistv;
	private KeyListAdapter mkeyListAdapter;
	/**
	 * Application object supplying the Bluetooth service, network flag, API address, device id,
	 * token and request queue.
	 */
	private CtrApp app;		
	private ProgressBar probar;
	private Activity curact;
	
	/**
	 * Slot number handed to NfcActivity, set to 32 plus the first free index in keyarr.
	 */
	private int keynum = 32; //NFC锁钥使用的编号
	/**
	 * Slot number given to the next lock record while parsing; record for slot 32+i is stored in
	 * keyinfo_blue[i], and numbers from 38 up are dropped.
	 */
	private int keynum_blue = 32; //蓝牙锁钥当前编号
	/**
	 * Server's key total; the adapter shows this many rows, and above 5 new keys are refused.
	 */
	private int keytotal = 0;	
	/**
	 * Index (0..6) of the slot being compared in keyinfo and keyinfo_blue; reaching 6 means every
	 * slot matched or was rewritten.
	 */
	private int keytotal_blue = 0;
	/**
	 * lendid of a delete still waiting for the lock; while nonzero, a keystate broadcast is taken
	 * as the delete finishing.
	 */
	private int deletekey = 0;
	/**
	 * Entry i becomes 1 when a row using slot 32+i is drawn by the adapter; reset before each
	 * fetch.
	 */
	private int keyarr[] = {0,0,0,0,0,0};  //锁钥编号使用情况
	/**
	 * Server's key list; read by the adapter and by keydataJSONObjectToTb_key.
	 */
	private JSONArray keydataA;	
	/**
	 * Server's view of each slot, index = slot number - 32.
	 */
	private Tb_key keyinfo[] = new Tb_key[6]; //本地数据锁钥
	/**
	 * Lock's view of each slot, same indexing as keyinfo.
	 */
	private Tb_key keyinfo_blue[] = new Tb_key[6]; //锁钥蓝牙数据
	/**
	 * 1 after the first slot read is sent, 2 after the second; selects whether the next keydata
	 * broadcast reads again or compares.
	 */
	private int datanum ;
	/**
	 * 0 before syncing, 1 while comparing, 10 once done or skipped; nothing here sets it back to
	 * 0, so the lock comparison runs at most once per activity instance.
	 */
	private int synchro = 0; //是否已经进行蓝牙同步了
	/**
	 * Set in onDestroy so late network and Bluetooth callbacks skip touching mHandler and the list
	 * view.
	 */
	private boolean isdestroy=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keymanage);	
		curact = this;
		app = (CtrApp) this.getApplication();
		
		ble_share = (TextView)findViewById(R.id.ble_share);
		ble_share.setOnClickListener(ocl);	
		nfc_share = (TextView)findViewById(R.id.nfc_share);
		nfc_share.setOnClickListener(ocl);	
		record = (Button)findViewById(R.id.record);
		record.setOnClickListener(ocl);
		keylistv = (ListView)findViewById(R.id.keylistv);		
		probar = (ProgressBar) findViewById(R.id.progresscircle);			
		Button time_backbtn = (Button) findViewById(R.id.time_backbtn);
		time_backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
		// On Android 13+ the export flag is passed, and before that a permission only this app
		// holds is required, so only this app's own broadcasts reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no network no request is made; the dialog's only button closes the screen.
		if(app.networkavailable==0)	{	
			DialogUtil.showDialogSingleButton(curact, "请打开网络获取钥匙记录", getResources().getString(R.string.go_back), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			return;
		}
		probar.setVisibility(View.VISIBLE);
		// Timeout: if no completion path removes message 1 within 12 seconds, the handler shows
		// the failure dialog.
		mHandler.sendEmptyMessageDelayed(1, 12000);
		
		// Reset before refetching, because keyarr is rebuilt as the adapter redraws rows.
		keynum = 32;	
		keytotal = 0;
		keyarr= new int[]{0,0,0,0,0,0};
		dogetKeyList(); //http获取钥匙列表
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isdestroy=true;
		// mHandler is nulled after its pending timeout is removed; callbacks arriving later check
		// isdestroy before using it.
		if (mHandler != null) {	
			mHandler.removeMessages(1);
			mHandler = null;
		}				
		if(mkeyListAdapter!=null){
			mkeyListAdapter=null;
		}
		// Any exception from unregistering is ignored so onDestroy always completes.
		try{
			unregisterReceiver(mGattUpdateReceiver);
		}catch(Exception e){}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	View.OnClickListener ocl = new View.OnClickListener() {
        public void onClick(View v) { 	
        	switch(v.getId()){
        	case R.id.ble_share: 
            	// More than 5 keys means all six slots are taken.
            	if(keytotal>5) {
            		Toast.makeText(curact, R.string.key_max, Toast.LENGTH_SHORT).show();
            		return;
            	}      	
            	Intent intent = new Intent(curact,KeySettingActivity.class);
    			intent.putExtra("keytype", "蓝牙钥匙");
    			intent.putExtra("mode", 0);
    			intent.putExtra("num", 0);
    			startActivity(intent);
    			break;
    			
        	case R.id.nfc_share: 
        		if (app.mBluetoothLeService.getSecretflg() != 1) {
    				Toast.makeText(app, "蓝牙未连接",Toast.LENGTH_SHORT).show();
    				return;
    			}
        		if(keytotal>5) {
            		Toast.makeText(curact, R.string.key_max, Toast.LENGTH_SHORT).show();
            		return;
            	}
        		// Picks the lowest slot not marked in keyarr, e.g. {1,1,0,0,0,0} gives 34; if all
        		// are marked keynum keeps its previous value.
        		for (int i = 0;i<6;i++) {
					if(keyarr[i] == 0) {
						keynum = 32 + i ;
						break;
					}
				}
            	Intent nfcintent = new Intent(curact,NfcActivity.class);
            	nfcintent.putExtra("num", keynum);
    			startActivity(nfcintent);
    			 break;
        	case R.id.record: // 钥匙记录
    			if (app.mBluetoothLeService.getSecretflg() != 1) {
    				Toast.makeText(app, "蓝牙未连接",Toast.LENGTH_SHORT).show();
    				return;
    			}
    			Intent recorintent = new Intent(curact,HistoryActivity.class);
    			startActivity(recorintent);
    			break;
        	}
        }
	};
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() { //主线程，刷新UI
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				probar.setVisibility(View.INVISIBLE);
	        	ble_share.setEnabled(false);
	        	nfc_share.setEnabled(false);
				DialogUtil.showDialogSingleButton(curact, "获取钥匙记录失败", getResources().getString(R.string.go_back),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
				});
			}
		};
	};

	static class ViewHolder {	//钥匙列表布局参数
		TextView remarks;
		TextView keytype;
		TextView auth;
		TextView createtime;
		TextView endtime;
		Button change;
		Button delete;
	}

	private class KeyListAdapter extends BaseAdapter { //钥匙列表数据适配
		private LayoutInflater mInflator;

		public KeyListAdapter() {
			super();
			mInflator = KeyManageActivity.this.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// Row count follows the server's total rather than the list length.
			return keytotal;
		}

		@Override
		public Object getItem(int i) {
			JSONObject item = null;
			try {
				if (keydataA != null)
					item = keydataA.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return item;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// A new row is inflated on every call, so the recycled view passed in is never reused.
			view = mInflator.inflate(R.layout.listitem_key, null);
			viewHolder = new ViewHolder();
			viewHolder.remarks = (TextView) view.findViewById(R.id.remarks);
			viewHolder.keytype = (TextView) view.findViewById(R.id.keytype);
			viewHolder.auth = (TextView) view.findViewById(R.id.auth);
			viewHolder.createtime = (TextView) view.findViewById(R.id.createtime);
			viewHolder.endtime = (TextView) view.findViewById(R.id.endtime);
			viewHolder.change = (Button) view.findViewById(R.id.change);
			viewHolder.delete = (Button) view.findViewById(R.id.delete);
			
			view.setTag(viewHolder);			
			System.out.println("打印一下条目i:"+i);			
			try {				
				final JSONObject item = keydataA.getJSONObject(i);		
				// A position of 0 marks no slot; otherwise slot 32+k sets keyarr[k], e.g. 34 sets
				// keyarr[2].
				if(item.getInt("key_position_dec")!=0)
				keyarr[item.getInt("key_position_dec")-32]=1;
				viewHolder.keytype.setText(item.getInt("key_type") == 1 ? "NFC钥匙" :"蓝牙钥匙");
				viewHolder.auth.setText(item.getJSONObject("auth").getString("name"));
				// The server sends seconds, the formatter takes milliseconds.
				viewHolder.createtime.setText(DateUtil.timeStamp2Date(item.getLong("create_time") * 1000, "yyyy-MM-dd HH:mm"));
				viewHolder.endtime.setText(DateUtil.timeStamp2Date(item.getLong("end_time") * 1000, "yyyy-MM-dd HH:mm"));
				if (item.getInt("activate") == 0) {
					viewHolder.change.setVisibility(View.GONE);
					viewHolder.remarks.setText(item.getString("remark"));
				} else {
					// Activated keys show a 1-based slot label, e.g. position 33 shows "[2]".
					int slot = item.getInt("key_position_dec")-31;
					viewHolder.remarks.setText("[" + slot + "]" + "  " +item.getString("remark"));
				}
				viewHolder.change.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						if (app.mBluetoothLeService.getSecretflg() != 1) {
							Toast.makeText(app, "蓝牙未连接",Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(KeyManageActivity.this, KeySettingActivity.class);
						// If building the extras throws, the error is printed and
						// KeySettingActivity still starts with the extras set so far.
						try {
							intent.putExtra("mode", 1);
							intent.putExtra("num", item.optInt("key_position_dec"));
							intent.putExtra("lendid", item.optInt("lendid"));
							intent.putExtra("lend_account", item.optString("mobile"));
							intent.putExtra("keyid", item.optString("key_id"));
							intent.putExtra("remarks", item.optString("remark"));
							intent.putExtra("auth", item.optJSONObject("auth").optInt("auth_value"));
							intent.putExtra("keytype", item.optInt("key_type") == 1 ? "NFC钥匙" : "蓝牙钥匙");
							intent.putExtra("createtime", item.optLong("create_time"));
							intent.putExtra("endtime", DateUtil.timeStamp2Date(item.optLong("end_time") * 1000, "yyyy-MM-dd HH:mm"));				
						} catch (Exception e) {
							e.printStackTrace();
						}
						startActivity(intent);
					}
				});
				viewHolder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							try {
								
								// Only activated keys sit on the lock, so only they need the
								// Bluetooth link to be deleted.
								if(item.getInt("activate")==1&&app.mBluetoothLeService.getSecretflg() != 1){
									Toast.makeText(curact, R.string.delete_key_tips, Toast.LENGTH_SHORT).show();
									return;
								}					
								deleteDialog(item.getInt("activate"),item.getInt("key_position_dec"),item.getInt("lendid"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * On confirm, starts a 10-second timeout and stores lendid in deletekey before calling
	 * doDeleteKey, whose URL and signature read that field.
	 */
	private void deleteDialog(int activate, final int keyid, final int lendid) { //删除锁钥弹窗
		DialogUtil.showDialog(curact, getResources().getString(R.string.delete_key), true,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {							
								probar.setVisibility(View.VISIBLE);
								mHandler.sendEmptyMessageDelayed(1, 10000);
								deletekey = lendid;
								doDeleteKey(activate,keyid,lendid);												
						}
					}, null);			
	}
	
    private static IntentFilter makeGattUpdateIntentFilter() { //从内部类那个传输过来的广播
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.STATECHANG);
        return intentFilter;
    }
    
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() { //接收服务传来的广播
		@Override
		public void onReceive(Context context, Intent intent) {try {
			final String action = intent.getAction();
			final byte[] sharekeyda = intent.getByteArrayExtra("keydata");
			final boolean keyset = intent.getBooleanExtra("keystate", false);
			
			System.out.println("收到广播了吗===keyset"+action+"=="+(sharekeyda==null));
			if(sharekeyda!=null){
				Tb_key blansharekeyinfo;				
				// Records are 42 bytes each and any trailing partial record is ignored; 126 bytes
				// give 3 records.
				for (int i = 0; i < sharekeyda.length/42; i++) {
					blansharekeyinfo = new Tb_key();
					int a = i*42;
					// A zero first byte marks an empty slot, stored as a blank Tb_key.
					if(sharekeyda[a]!=0){			
						blansharekeyinfo.setKeynum(keynum_blue);
						blansharekeyinfo.setkeytype(sharekeyda[a+1]);
						blansharekeyinfo.setauth(sharekeyda[a+2]);
						byte[] temp = new byte[10];				
						// Record layout from offset a: type at +1, auth at +2, key id in +4..+13,
						// create time in +14..+17, end time in +18..+21, remark in +22..+41.
						System.arraycopy(sharekeyda, a+4, temp, 0, 10);
						blansharekeyinfo.setkeyid(Long.toString(ConvertUtils.byteArray2long(temp)));
						temp = new byte[4];		
						System.arraycopy(sharekeyda, a+14, temp, 0, 4);
						blansharekeyinfo.setcreate(Long.toString(ConvertUtils.byteArray2long(temp)));	
						System.arraycopy(sharekeyda, a+18, temp, 0, 4);
						blansharekeyinfo.setend(Long.toString(ConvertUtils.byteArray2long(temp)));			
						String se = "";
						byte[] temp_byte = new byte[20];	
						byte[] backvalue=new byte[20];
						System.arraycopy(sharekeyda, a+22, temp_byte, 0, 20);
						try {
							// Leading zero bytes are dropped so the right-aligned remark starts at
							// its first real byte; if all 20 are zero, backvalue stays 20 zero
							// bytes.
							for (int b = 0; b < temp_byte.length; b++) {
								if(temp_byte[b]!=0){
									backvalue=new byte[temp_byte.length-b];
									System.arraycopy(temp_byte, b, backvalue, 0, backvalue.length);
									break;
								}
							}
							// Java's "UTF-16" decoder honours a BOM, so FE FF 00 41 gives "A";
							// twenty zero bytes give ten NULs, which become spaces and trim to "".
							se = new String(backvalue, "UTF-16");				
							se = se.replace("\0", " ");
							se=se.trim();
							blansharekeyinfo.setremarks(se);
							
						} catch (UnsupportedEncodingException e) {						
							e.printStackTrace();
						}
						System.out.println("打印一下 keynum_blue:"+keynum_blue);
					}else{
						blansharekeyinfo = new Tb_key(keynum_blue, 0, 0, 0, 0, "", "", "", "");
					}
					if(keynum_blue-32<6){  //最多6个钥匙槽
						keyinfo_blue[keynum_blue-32]=blansharekeyinfo;
						keynum_blue++;
					}				
				}				
				// After the first batch, reads again starting just past it, e.g. 3 records give
				// start index 35; the next keydata broadcast goes straight to the comparison.
				if(sharekeyda != null && datanum==1) {      //发送一次蓝牙内容请求
					app.mBluetoothLeService.sendKeyData(3, null, (byte)(32+sharekeyda.length/42));
					datanum=2;
				}else{
					keydataJSONObjectToTb_key();  //数据已经全部拿到，进行对比
				}
				return;
			}
			// A finished write during syncing: move past the slot just written and keep comparing
			// the rest in the same way as keydataJSONObjectToTb_key.
			if(keyset&&synchro==1){
				keytotal_blue++;
				while(keytotal_blue < 6) {
					System.out.println("打印一下钥匙对比 "+keytotal_blue+" "+keyinfo[keytotal_blue].getkeydata() +" *** "+keyinfo_blue[keytotal_blue].getkeydata()+" == "+keyinfo_blue[keytotal_blue].getkeydata().equals(keyinfo[keytotal_blue].getkeydata()));
					if(keyinfo_blue[keytotal_blue].getkeydata().equals(keyinfo[keytotal_blue].getkeydata())) {						
					}else {
						synchronousSharingKey(keyinfo[keytotal_blue]);
						return;
					}
					keytotal_blue++;
				}
				// The loop only falls through with keytotal_blue at 6, so this runs whenever no
				// slot needed writing.
				if(keytotal_blue==5||keytotal_blue>5){ //所有钥匙已经同步完成
					probar.setVisibility(View.INVISIBLE);
					synchro=10;
					if(!isdestroy){
					mHandler.removeMessages(1);
					mkeyListAdapter = new KeyListAdapter(); //刷新页面
					keylistv.setAdapter(mkeyListAdapter);
					}
				}
			}
			// A finished write while a delete is pending: the lock slot was cleared, so the list
			// is refetched.
			if(keyset&&deletekey>0){ 
				Toast.makeText(curact, R.string.delete_seccess, Toast.LENGTH_SHORT).show();
				deletekey=0;
				keynum = 32;	
				keyarr= new int[]{0,0,0,0,0,0};
				keytotal = 0;								
				dogetKeyList();
			}
		}catch(Exception e){
			Log.e("aabbaa", "keyset Try--mGattUpdateReceiver");
		}
	   }
	};
	
	
	/**
	 * Builds the server's slot table from keydataA and compares it slot by slot with what the lock
	 * returned. At the first difference it writes the server's version to the lock and stops; the
	 * receiver's keystate branch carries on from there.
	 */
	private void keydataJSONObjectToTb_key() {//json数据转换到锁钥数据模型
		
		synchro = 1; //已经开始同步钥匙了
		Tb_key sharekeyinfo;
		
		try {  //先把锁钥容器初始化一下（有 可能比较狸猫换太子 有空钥匙槽 删改钥匙）
			// Every slot starts empty, so a slot with no activated server key compares as empty
			// and is cleared on the lock.
			keyinfo = new Tb_key[]{new Tb_key(32, 0, 0, 0, 0, "", "", "", ""),
	    			new Tb_key(33, 0, 0, 0, 0, "", "", "", ""),
	    			new Tb_key(34, 0, 0, 0, 0, "", "", "", ""),
	    			new Tb_key(35, 0, 0, 0, 0, "", "", "", ""),
	    			new Tb_key(36, 0, 0, 0, 0, "", "", "", ""),
	    			new Tb_key(37, 0, 0, 0, 0, "", "", "", "")
	    			};
			
			for (int i = 0; i < keytotal; i++) {
				JSONObject item;
				item = keydataA.getJSONObject(i);
				
				// Only activated keys are placed, at index key_position_dec - 32.
				if(item.getInt("activate")==1){
				sharekeyinfo = new Tb_key();
				sharekeyinfo.setremarks(item.getString("remark").trim());
				sharekeyinfo.setKeynum(item.getInt("key_position_dec"));
				sharekeyinfo.setkeytype(item.getInt("key_type"));
				sharekeyinfo.setauth(item.getJSONObject("auth").getInt("auth_value"));
				sharekeyinfo.setcreate(Long.toString(item.getLong("create_time")));
				sharekeyinfo.setend(Long.toString(item.getLong("end_time")));
				sharekeyinfo.setkeyid(Long.toString(item.getLong("key_id_dec")));
				
				keyinfo[item.getInt("key_position_dec") - 32]=sharekeyinfo;
				}
			}
		} catch (JSONException e) {
			Log.e("aabbaa", "keydataJSONObjectToTb_key Try--mGattUpdateReceiver");
			e.printStackTrace();
		}
		
		keytotal_blue = 0;
					
		// getkeydata() strings are compared; equal slots are skipped.
		while(keytotal_blue < 6) {
			System.out.println("打印一下钥匙对比 "+keytotal_blue+" "+keyinfo[keytotal_blue].getkeydata() +" *** "+keyinfo_blue[keytotal_blue].getkeydata()+" == "+keyinfo_blue[keytotal_blue].getkeydata().equals(keyinfo[keytotal_blue].getkeydata()));
			if(keyinfo_blue[keytotal_blue].getkeydata().equals(keyinfo[keytotal_blue].getkeydata())) {//数据相同则继续下一个					
			}else {
				// Writes the server's version of the first differing slot and stops until its
				// keystate broadcast arrives.
				synchronousSharingKey(keyinfo[keytotal_blue]);
				return;
			}
			keytotal_blue++;
		}
		
		// Reached only with keytotal_blue at 6, i.e. all slots already matched.
		if(keytotal_blue==5||keytotal_blue>5){ //所有钥匙已经同步完成
			probar.setVisibility(View.INVISIBLE);
			synchro=10;
			if(!isdestroy){
			mHandler.removeMessages(1);
			mkeyListAdapter = new KeyListAdapter(); //刷新页面
			keylistv.setAdapter(mkeyListAdapter);
			}
		}
	}
	
	/**
	 * Packs one slot into a 43-byte buffer and sends it with mode 2. Byte 0 is the slot number.
	 * Each later field sits one byte after its offset in the records the receiver parses.
	 */
	private void synchronousSharingKey(Tb_key keyinfo) {//同步锁钥数据
		
		byte[] keyda=new byte[43];				
		
		// An empty slot (keydata shorter than 5 characters) is sent as only its slot number with
		// zeros after, the same buffer doDeleteKey uses to clear a slot.
		if(keyinfo.getkeydata().length()<5) {//不存在的,打一个00		
			
		keyda[0]=(byte) keyinfo.getKeynum();	
		}else{
			try {
				// The remark is copied first, right-aligned to byte 42. Only its last 20 bytes fit
				// the field 23..42, so the front of a longer one is dropped. Java's "UTF-16"
				// encoder adds a 2-byte BOM, so "A" becomes FE FF 00 41 and lands in bytes 39..42.
				byte[] temp_byte  = keyinfo.getremarks().trim().getBytes("UTF-16");
				int len = Math.min(temp_byte.length, 20);
				System.arraycopy(temp_byte, temp_byte.length-len, keyda, 43-len, len);
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
			keyda[0]=(byte) keyinfo.getKeynum();		
			// Occupies the position of the receiver's record byte 0, which is checked for nonzero
			// to mean occupied.
			keyda[1] = 0x2a; //42
			keyda[2] = (byte) keyinfo.getkeytype();
			keyda[3] = (byte) keyinfo.getauth();		
			keyda[4] = 0x1; //激活
			
			// The key id's hex bytes are right-aligned to end at byte 14; n bytes fill 15-n..14.
			byte[] temp = ConvertUtils.hexStr2Bytes(Long.toHexString(Long.parseLong(keyinfo.getkeyid())));
			System.arraycopy(temp, 0, keyda, 11+4-temp.length, temp.length);
								
			// Create time starts at 15 and end time at 19, matching the receiver's +14 and +18
			// plus one.
			temp = ConvertUtils.long2BytesArray(Long.parseLong(keyinfo.getcreate()));
			System.arraycopy(temp, 0, keyda, 11+4, temp.length);
			
			temp = ConvertUtils.long2BytesArray(Long.parseLong(keyinfo.getend()));
			System.arraycopy(temp, 0, keyda, 11+4+4, temp.length);
			
		}
		
		app.mBluetoothLeService.sendKeyData(2,keyda,(byte)0);
	}
	
	/**
	 * Fetches the key list with a signed GET and either draws it or starts the lock read that
	 * leads to syncing.
	 */
	private String dogetKeyList() {// 钥匙列表请求
		String url = app.apiaddr + "digitallend/getShareKeyList?devid="+app.devid;
			StringRequest stringRequest = new StringRequest(Request.Method.GET,url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {sync: {
							Log.d("aabbcc", "response -> " + response);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(response);
								int status = jsonObject.getInt("status");
								if (status == 200) {
									JSONObject data = jsonObject.getJSONObject("data");
									keytotal = data.getInt("total");
									if(keytotal==0) {
										keynum = 32;
										keyarr = new int[]{0,0,0,0,0,0};
								}			
									keydataA = data.getJSONArray("list");
									
									// Draws the list directly, without syncing, when the lock is
									// not connected, the secret flag is not 1, or a sync already
									// ran or was skipped.
									if(!app.mBluetoothLeService.state.isbleconnected() || app.mBluetoothLeService.getSecretflg() != 1 || synchro != 0){
										probar.setVisibility(View.INVISIBLE);
										synchro=10;	
										if(!isdestroy){
										mHandler.removeMessages(1);
										mkeyListAdapter = new KeyListAdapter(); //刷新页面
										keylistv.setAdapter(mkeyListAdapter);
										}
										break sync;
									}
									// Clears both slot tables and the read counters before asking
									// the lock for its slots from index 32.
									keynum_blue = 32;
									keytotal_blue=0;	
									datanum=1;
									keyinfo = new Tb_key[6];
									keyinfo_blue = new Tb_key[6];
									app.mBluetoothLeService.sendKeyData(3,null,(byte) 32);// 起始索引号
									
								}else {	
									// On a non-200 status the list is emptied and redrawn, then
									// the server's message is shown.
									probar.setVisibility(View.INVISIBLE);
									
									keydataA = null;
									keytotal = 0;
									keynum = 32;
									keyarr = new int[]{0,0,0,0,0,0};
									if(!isdestroy){
									mHandler.removeMessages(1);
									mkeyListAdapter = new KeyListAdapter();
									keylistv.setAdapter(mkeyListAdapter);
									}
									
									String message = jsonObject.getString("message");
									Toast.makeText(curact, "" +message, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Log.e("aabbcc", "try--KeyList " + e.getMessage(),e);
							}
						}
					}						
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("aabbcc", error.getMessage(),error);
							probar.setVisibility(View.INVISIBLE);
							if(!isdestroy){	
							mHandler.removeMessages(1);
					        DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.netword_error), getResources().getString(R.string.go_back),new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
							}
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();					
					return params;
				}
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					// Timestamp in seconds; the nonce joins current milliseconds with a random
					// non-negative int.
					String timestamp = (System.currentTimeMillis() / 1000) + "";
					String nonstr = "" + System.currentTimeMillis() +	ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
					// The signed string is the query as "{devid=...}", together with token,
					// timestamp and the unprefixed nonce.
					String signature = app.getmySignature("{devid="+app.devid+"}",app.token,timestamp,nonstr);
					headers.put("token", app.token);
					headers.put("timestamp", timestamp);
					// The header carries a fixed prefix before the nonce, while the signature
					// above used the nonce alone.
					headers.put("nonce", "aod12346" + nonstr);
					headers.put("signature", signature);
					return headers;
				}
			};
			app.getRequestQueue().add(stringRequest);		
			return "123";	
	}
		
	/**
	 * Deletes the key on the server, then clears its slot on the lock if it is activated; the list
	 * is refetched once both are done.
	 */
	private String doDeleteKey(final int activate,final int keyid,final int lendid) {	//钥匙删除
		// The lendid in the URL and signature comes from deletekey, set by deleteDialog.
		String url = app.apiaddr + "digitallend/delShareKey?lendid="+deletekey;
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("aabbcc", "response -> " + response);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int status = jsonObject.getInt("status");	
							
							if (status == 200) {
								
								// An activated key is cleared on the lock with a buffer holding
								// only its slot number; the receiver's deletekey branch then
								// refetches.
								if(activate == 1) {
									byte[] keyda=new byte[43];
									keyda[0]=(byte) keyid;	
									app.mBluetoothLeService.sendKeyData(2,keyda,(byte) 0);
								}else {
									// A key not on the lock needs no Bluetooth step, so the list
									// is refetched here.
									Toast.makeText(curact, R.string.delete_seccess, Toast.LENGTH_SHORT).show();
									
									deletekey=0;
									keynum = 32;	
									keyarr= new int[]{0,0,0,0,0,0};
									keytotal = 0;								
									dogetKeyList();
								}
								
							} else {
								// This path and the error listener do not remove message 1, so the
								// 10-second timeout from deleteDialog still fires.
								String message = jsonObject.getString("message");
								Toast.makeText(curact, "" +message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e("aabbcc", "try--KeyList " + e.getMessage(),e);
						}
					}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("aabbcc", error.getMessage(),error);
					Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
				}
			}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();					
				return params;
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String timestamp = (System.currentTimeMillis() / 1000) + "";
				String nonstr = "" + System.currentTimeMillis() +	ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				// Signed as "{lendid=...}" with the same token, timestamp and nonce scheme as
				// dogetKeyList.
				String signature = app.getmySignature("{lendid="+deletekey+"}",app.token,timestamp,nonstr);
				headers.put("token", app.token);
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346" + nonstr);
				headers.put("signature", signature);
				return headers;
			}
		};
		app.getRequestQueue().add(stringRequest);		
		return "123";	
	}
	
}
