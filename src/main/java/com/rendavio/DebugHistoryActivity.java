/*
 * Shows one day's remote-control debug records, fetched from the Bluetooth LE service one page at
 * a time. onResume and the date picker callback follow the same steps. Each turns the shown date
 * into start and end timestamps, clears recordInfo, arms a 10-second timeout on mHandler and
 * requests page 0. mGattUpdateReceiver parses each data broadcast into recordInfo and requests the
 * next page. A broadcast flagged end cancels the timeout and hands the list to a new adapter. The
 * bounds, the list and the pending timeout message are shared by all three, so any new way of
 * starting a query needs the same resets.
 */
package com.rendavio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.liuwan.customdatepicker.widget.CustomDatePicker;
import com.welvilin.Tb_record;
import com.utils.ConvertUtils;
import com.utils.DateUtil;
import com.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/***
 * 读取远程控制调试历史记录。
 */
public class DebugHistoryActivity extends BaseAct {

    private CtrApp app;
    private Activity curact;
    private TextView date_tv;
    /**
     * Collects parsed records across pages until the end broadcast. The filled list then goes to
     * the adapter and this field gets a fresh list, so later queries do not change the rows on
     * screen.
     */
    private List<Tb_record> recordInfo=new ArrayList<>();
    private ListView historylistv;
    private ProgressBar probar;
    private CustomDatePicker customDatePicker;
    /**
     * Query bounds as byte arrays from ConvertUtils.long2BytesArray. They are resent unchanged
     * with every page request of the same query.
     */
    private byte[] startime;
    private byte[] endtime;
    private DebugHistoryListAdapter mHistoryListAdapter;
    /**
     * Set in onDestroy so that an end broadcast arriving afterwards does not touch the handler or
     * views.
     */
    private boolean isdestroy=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        curact=DebugHistoryActivity.this;
        app=(CtrApp)getApplication();
        historylistv=findViewById(R.id.historylistv);
        probar=findViewById(R.id.progresscircle);

        date_tv=findViewById(R.id.date_tv);
        date_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current time, within the range set in initDatePicker.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                customDatePicker.show(now);
            }
        });
        Button back=(Button)findViewById(R.id.time_backbtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initDatePicker();
        // Only this app's own broadcasts reach it: their sender must hold the app's permission.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
        // Today's date in yyyy-MM-dd. onResume parses this text back, so it must keep exactly that
        // pattern.
        String now = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        date_tv.setText(now);

    }

    @Override
    protected void onResume() {
        super.onResume();

        probar.setVisibility(View.VISIBLE);
        // The date text parsed as yyyy-MM-dd gives that day's 00:00:00, and the next line appends
        // 23:59:59. The query therefore spans the whole selected day.
        startime=ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText().toString(),"yyyy-MM-dd"));
        endtime=ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText()+" 23:59:59","yyyy-MM-dd HH:mm:ss"));
        // Records of an earlier query that never ended are not part of this one.
        recordInfo.clear();
        // Message 1 shows the timeout dialog after 10 s unless an end broadcast removes it first.
        mHandler.sendEmptyMessageDelayed(1, 10000);
        // Requests page 0. Later pages are requested from the receiver with the received index
        // plus one.
        app.mBluetoothLeService.sendCheckRecord(0,startime, endtime, 1);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isdestroy=true;
        if (mHandler != null){
            // Dropping the pending timeout keeps its dialog from opening on a finished activity.
            mHandler.removeMessages(1);
            mHandler = null;
        }
        if (mHistoryListAdapter !=null){
            mHistoryListAdapter=null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception  e){
        }

    }
    /**
     *  日期回调
     */
    private void initDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String now = sdf.format(new Date());
        Date mindate=new Date();
        // Date normalizes an out-of-range day of month by rolling back through earlier months.
        // Subtracting 183 days therefore gives a minimum about six months before today.
        mindate.setDate(new Date().getDate()-183);

        String sixMonthAgo=sdf.format(mindate);
        customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                // The picked string begins with yyyy-MM-dd. The first 10 characters keep just the
                // date, in the form onResume and the bound parsing below expect.
                date_tv.setText(time.substring(0,10));
                probar.setVisibility(View.VISIBLE);
                startime=ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText().toString(),"yyyy-MM-dd"));
                endtime=ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText()+" 23:59:59","yyyy-MM-dd HH:mm:ss"));

                recordInfo.clear();
                mHandler.sendEmptyMessageDelayed(1, 10000);

                app.mBluetoothLeService.sendCheckRecord(0,startime, endtime, 1);
            }
        }, sixMonthAgo, now);
        customDatePicker.showSpecificTime(false); // 不显示时和分
        customDatePicker.setIsLoop(false); // 不允许循环滚动



    }
    // 超时处理
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // On timeout the spinner is hidden and only a dialog is shown. Records already
            // collected stay in recordInfo and are not displayed.
            if (msg.what==1){
                probar.setVisibility(View.INVISIBLE);
                DialogUtil.showDialogSingleButton(curact, "获取调试记录超时",getResources().getString(R.string.go_back), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The receiver does not check the action. Every broadcast with this action is handled as a
        // record page.
        intentFilter.addAction(BluetoothLeService.STATECHANG);/// state change
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();

                {
                    byte[] recorddata=intent.getByteArrayExtra("recorddata");
                    // Page index of this broadcast, or 20 when the extra is absent. The next
                    // request uses this value plus one.
                    int index=intent.getIntExtra("arg",20);
                    boolean end=intent.getBooleanExtra("end",false);
                    System.out.println("收到广播了吗===debug"+action+"=="+(recorddata==null)+end);
                    if (recorddata!=null){
                        // 每条记录6字节：4字节时间戳 + 动作类型 + 钥匙编号
                        for (int i=0;i<recorddata.length/6;i++){
                            // Integer division drops a trailing partial record. For example, 20
                            // bytes give 3 records and the last 2 bytes are ignored.
                            Tb_record record=new Tb_record();

                            byte[] temp=new byte[4];
                            System.arraycopy(recorddata,i*6,temp,0,4);
                            // The 4 bytes hold seconds, so they are multiplied by 1000 before
                            // formatting as milliseconds.
                            String actTime= DateUtil.timeStamp2Date(ConvertUtils.byteArray2long(temp)*1000,"yyyy-MM-dd HH:mm");
                            record.setActtime(actTime);
                            record.setActtype(recorddata[i*6+4]);
                            record.setKeynum(recorddata[i*6+5]);
                            recordInfo.add(record);
                        }
                        // Each data broadcast asks for the following page. Requests stop once a
                        // broadcast arrives without recorddata.
                        app.mBluetoothLeService.sendCheckRecord(index + 1,startime, endtime, 1);
                    }



                    // The end flag can come with data. Those records were already appended above,
                    // so they are included in the list shown.
                    if (end){
                        if (!isdestroy) {
                            mHandler.removeMessages(1);
                            probar.setVisibility(View.INVISIBLE);

                            // The adapter keeps this list object itself. Replacing recordInfo
                            // afterwards keeps later clears and appends away from the displayed
                            // rows.
                            mHistoryListAdapter = new DebugHistoryListAdapter();
                            mHistoryListAdapter.addInfo(recordInfo);
                            historylistv.setAdapter(mHistoryListAdapter);
                            recordInfo = null;
                            recordInfo = new ArrayList<>();



                        }


                    }

                }
            }catch (Exception e){
                // Any parsing or view error is only logged. The timeout message stays queued and
                // will fire.
                Log.e("aabbaa","debug Try--mGattUpdateReceiver");
            }
        }
    };


    /**
     * Displays the list handed over by addInfo, newest first, with labels chosen from the key
     * number and action type.
     */
    private class DebugHistoryListAdapter extends BaseAdapter {
        private List<Tb_record> list_info = new ArrayList<>();
        private LayoutInflater mInflator;

        public DebugHistoryListAdapter() {
            super();
            mInflator = DebugHistoryActivity.this.getLayoutInflater();
        }

        /**
         * Stores the reference without copying, so this list must not be modified afterwards.
         */
        public void addInfo(List<Tb_record> list) {
            this.list_info=list;
        }

        public Tb_record getInfo(int position) {
            return list_info.get(position);
        }

        @Override
        public int getCount() {
            return list_info.size();
        }

        @Override
        public Object getItem(int i) {
            return list_info.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Row i shows element size - 1 - i. For example, with 5 records row 0 shows index 4
            // and row 4 shows index 0.
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_debughistory, null);
                viewHolder = new ViewHolder();
                viewHolder.remarks = (TextView) view.findViewById(R.id.remarks);
                viewHolder.cmd = (TextView) view.findViewById(R.id.cmd);
                viewHolder.time=view.findViewById(R.id.time);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // 倒序显示
            Tb_record record = list_info.get(list_info.size() -i- 1);



            // Key numbers 0 to 3 get fixed labels. Any other value is printed after "RSSI--".
            switch (record.getKeynum()){
                case 0:
                    viewHolder.remarks.setText("无效");
                    break;
                case 1:
                    viewHolder.remarks.setText("车主钥匙开关锁");
                    break;
                case 2:
                    viewHolder.remarks.setText("分享蓝牙钥匙开关锁");
                    break;
                case 3:
                    viewHolder.remarks.setText("NFC钥匙开关锁");
                    break;
                default:
                    viewHolder.remarks.setText("RSSI--"+record.getKeynum());
                    break;
            }

            // Unknown action types set empty text. A recycled row would otherwise keep the
            // previous row's label.
            switch (record.getActtype()){
                case 0:
                    viewHolder.cmd.setText("已失效");
                    break;
                case 1:
                    viewHolder.cmd.setText("解锁");
                    break;
                case 2:
                    viewHolder.cmd.setText("闭锁");
                    break;
                default:
                    viewHolder.cmd.setText("");
                    break;
            }
            viewHolder.time.setText(record.getActtime());

            return view;
        }
    }

    /**
     * Cached on each inflated row through setTag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView remarks;
        TextView cmd;
        TextView time;
    }


}
