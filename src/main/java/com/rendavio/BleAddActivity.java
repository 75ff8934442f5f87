package com.rendavio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.utils.BleScanRecord;

import java.util.ArrayList;

// 蓝牙添加车辆：扫描车辆广播，选中后进入添加车辆信息
public class BleAddActivity extends BaseAct {
	private Activity curact;
	private BluetoothAdapter mBluetoothAdapter;
	private final ArrayList<String> devids = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bleadd);
		curact = this;
		ImageButton time_backbtn = (ImageButton) findViewById(R.id.time_backbtn);
		time_backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curact.finish();
			}
		});
		adapter = new ArrayAdapter<String>(this, R.layout.listitem_bleadd, R.id.text, devids);
		ListView blelist = (ListView) findViewById(R.id.blelist);
		blelist.setAdapter(adapter);
		blelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// devid 0 with an sn is EditActivity's add mode
				Intent intent = new Intent(curact, EditActivity.class);
				intent.putExtra("sn", devids.get(position));
				startActivity(intent);
				finish();
			}
		});
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(curact, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			synchronized (this) {
				BleScanRecord.g_check = -1;
				BleScanRecord.parseFromBytes(scanRecord);
				if (BleScanRecord.g_check != 0) {
					return;
				}
				final String devid = BleScanRecord.g_devid;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!devids.contains(devid)) {
							devids.add(devid);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};
}
