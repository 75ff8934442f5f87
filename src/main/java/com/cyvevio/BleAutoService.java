/*
 * Polls a Bluetooth LE service every 40 ms on one background thread to keep the app's connection
 * state in step with the phone's Bluetooth radio. If the radio is off while the service still
 * reports a connection, or if an authenticated link has dropped, the task disconnects, clears the
 * secret flag and sends a local "autoBle" broadcast. While connected with a secret flag of 1 or 2,
 * it periodically sends an authentication message. onCreate builds the executor that
 * onStartCommand schedules on, so it must run first.
 */
package com.cyvevio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rendavio.BluetoothLeService;
import com.rendavio.CtrApp;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 关闭蓝牙自动断开后，蓝牙状态与手机不同步解决方案
 */

public class BleAutoService extends Service {

    private static final String TAG = "BleAutoService";
    private TimerTask mTimerTask;
    /**
     * Counts ticks while isConnect is 0; it resets to 0 on the tick after reaching 60.
     */
    private int num;
    private ScheduledExecutorService executorService;
    private CtrApp app;
    private byte[] cpytebyte = new byte[16];

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "BleAutoService:——onCreate: ");
        if (app == null)
            app = (CtrApp) getApplication();
        executorService = Executors.newScheduledThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "BleAutoService:——onDestroy");
        // Stops the executor so the polling task is not scheduled again after the service is gone.
        executorService.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "BleAutoService:onStartCommand()开始");
        // The task is built and scheduled only once, so repeated start commands do not stack extra
        // pollers.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    //自动关闭蓝牙的广播(轮询)
                    if (app.getBluetoothLeService() != null) {
                        // The radio is off but the state still says connected, so the link is
                        // released here.
                        if (!app.getBluetoothLeService().isBleopen() && app.getBluetoothLeService().state.isbleconnected()) {
                            app.getBluetoothLeService().disconnect();
                            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.rendavio.autoBle"));
                            app.getBluetoothLeService().setSecretflg(0);
                            // Resetting the counter makes the next authentication message wait a
                            // full interval after a reconnect.
                            hintHz = 0;
                            Log.e("XYZ", "BleAutoService:run—— 关闭蓝牙时，释放");
                            return;
                        }
                        // A flag of 1 with isConnect 0 and no connect in progress means an
                        // authenticated link dropped unexpectedly.
                        if (app.getBluetoothLeService() != null
                                && app.getBluetoothLeService().getSecretflg() == 1
                                && BluetoothLeService.isConnect == 0 && !app.getBluetoothLeService().state.isbleconnecting()) {
                            app.getBluetoothLeService().disconnect();
                            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.rendavio.autoBle"));
                            app.getBluetoothLeService().setSecretflg(0);
                            hintHz = 0;
                            Log.e("XYZ", "BleAutoService:run—— 蓝牙意外断开，释放");
                        }

                    }
                    if (app.getBluetoothLeService() == null || app.getBluetoothLeService().state == null) {
                        return;
                    }

                    if (app.getBluetoothLeService() != null && BluetoothLeService.isConnect == 2) {
                        if (app.getBluetoothLeService().mBluetoothGatt != null) {
                            if (app.getBluetoothLeService().getSecretflg() == 1
                                    || app.getBluetoothLeService().getSecretflg() == 2) {
                                //定时发送校验数据
                                if (hintHz > 50) {
                                    // The count climbs 0 to 51 before this branch runs, so a
                                    // message goes out every 52 ticks, about 52 × 40 ms ≈ 2.1 s.
                                    app.getBluetoothLeService().Ble_Authmsg(5, "xyz".getBytes());
                                    hintHz = 0;
                                } else {
                                    hintHz++;
                                }
                            }
                        }
                    } else if (BluetoothLeService.isConnect == 0) {
                        if (num < 60) {
                            num++;
                            return;
                        }
                        num = 0;
                    }
                }
            };
            // Starts with no delay and runs at a fixed 40 ms rate.
            executorService.scheduleAtFixedRate(mTimerTask, 0, 40, TimeUnit.MILLISECONDS);
        }
        // START_STICKY asks the system to recreate the service if it is killed; the intent is not
        // read, so a null intent on restart is harmless.
        return Service.START_STICKY;
    }

    /**
     * Tick counter for the authentication interval, read and written by the polling task.
     */
    public int hintHz = 0;

}
