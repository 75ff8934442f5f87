/*
 * Lists lock and unlock records for one chosen day, fetched through the app's BluetoothLeService.
 * onResume, and each date chosen in the picker, turn the shown date into start and end timestamps,
 * clear the collected list, start a 10-second timeout and send a query from index 0. Each
 * broadcast carrying record bytes is parsed into Tb_record entries and answered with a request for
 * the next index. A broadcast flagged as the end cancels the timeout and shows everything
 * collected in a new adapter. If no end arrives, the timeout hides the progress bar and shows a
 * dialog instead.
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

public class HistoryActivity extends BaseAct  {
    private Activity curact = null;
    private ProgressBar probar;
    private ListView historylistv;
    private HistoryListAdapter mHistoryListAdapter;
    /**
     * Collects records across the broadcasts of one query. After the end flag it is handed to the
     * adapter and replaced with a fresh list, so later queries never change the list being shown.
     */
    private List<Tb_record> recordInfo = new ArrayList<>();
    /**
     * Set in onDestroy so that an end broadcast arriving late does not build a new adapter.
     */
    private boolean isdestroy=false;
    private CtrApp app;
    private TextView date_tv;
    private CustomDatePicker customDatePicker;
    /**
     * Start and end of the chosen day as byte arrays. Every follow-up request in the receiver
     * reuses them, so all pages of one query cover the same day.
     */
    private byte[] startime,endtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        curact = this;
        app = (CtrApp)getApplication();
        historylistv = (ListView) findViewById(R.id.historylistv);
        probar = (ProgressBar)findViewById(R.id.progresscircle);

        date_tv = (TextView)findViewById(R.id.date_tv);
        date_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.CHINA).format(new Date());
                // The picker opens at the current date and time; its result is cut down to the
                // date in initDatePicker.
                customDatePicker.show(now);
            }
        });

        Button history_backbtn = (Button)findViewById(R.id.time_backbtn);
        history_backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curact.finish();
            }
        });

        // Must run in onCreate because the click listener above calls customDatePicker.show.
        initDatePicker();

        // Only this app's own broadcasts reach it: their sender must hold the app's permission.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String s = simpleDateFormat.format(new Date());
        // Defaults the query to today; onResume, which follows onCreate, reads this text to build
        // the first query.
        date_tv.setText(s);

    }

    @Override
    protected void onResume() {
        super.onResume();
        probar.setVisibility(View.VISIBLE);
        // The day's start is the shown date at 00:00:00 and its end is the same date at 23:59:59.
        // Each is converted by DateUtil to a timestamp and then to bytes.
        startime = ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText().toString(),"yyyy-MM-dd"));
        endtime= ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText()+" 23:59:59","yyyy-MM-dd HH:mm:ss"));
        // Timeout: message 1 fires after 10 * 1000 = 10000 ms unless the end broadcast removes it
        // first.
        mHandler.sendEmptyMessageDelayed(1,10*1000);
        // Records of an earlier query that never ended are not part of this one.
        recordInfo.clear();
        // Starts the query at 0; each data broadcast then asks for arg + 1.
        app.mBluetoothLeService.sendCheckRecord(0,startime,endtime,0);
    }


    Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            // Only message 1, the query timeout, is handled. It hides the progress bar and shows a
            // one-button dialog whose listener does nothing more.
            if(msg.what==1){

                probar.setVisibility(View.INVISIBLE);
                DialogUtil.showDialogSingleButton(curact, "获取历史记录超时", getResources().getString(R.string.go_back), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

        }

    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                byte[] record=intent.getByteArrayExtra("recorddata");
                // A broadcast without an arg extra counts as 20, so the next request would use 21.
                int arg=intent.getIntExtra("arg",20);
                boolean isend=intent.getBooleanExtra("end",false);
                System.out.println("收到广播了吗===history"+action+"=="+(record==null)+isend);
                // A broadcast without record bytes adds nothing and sends no follow-up request.
                if(record!=null){

                    // Each record is 10 bytes: key number, action type, a 4-byte time in seconds
                    // (multiplied by 1000 for milliseconds before formatting) and a 4-byte
                    // mileage. Integer division drops any trailing partial record, e.g. 25 bytes
                    // give 2 records and the last 5 bytes are ignored. The one 4-byte buffer is
                    // reused because each arraycopy overwrites all four bytes.
                    for (int i = 0; i < record.length/10; i++) {
                        Tb_record tb_record = new Tb_record();
                        tb_record.setKeynum(record[10*i]);
                        tb_record.setActtype(record[10*i+1]);
                        byte[] time=new byte[4];
                        System.arraycopy(record,10*i+2,time,0,4);
                        tb_record.setActtime(DateUtil.timeStamp2Date(ConvertUtils.byteArray2long(time)*1000L,"yyyy-MM-dd HH:mm"));
                        System.arraycopy(record,10*i+6,time,0,4);
                        tb_record.setMileage(ConvertUtils.byteArray2long(time));
                        recordInfo.add(tb_record);
                    }
                    // 发送获取下一条记录的指令
                    app.mBluetoothLeService.sendCheckRecord(arg+1,startime,endtime,0);
                }
                // Records in the same broadcast are parsed before the end flag is checked, so a
                // final batch is still included.
                if(isend){
                    if(!isdestroy) {
                        mHandler.removeMessages(1);
                        probar.setVisibility(View.INVISIBLE);
                        mHistoryListAdapter = new HistoryListAdapter();
                        mHistoryListAdapter.addInfo(recordInfo);
                        historylistv.setAdapter(mHistoryListAdapter);
                        // The adapter keeps the old list by reference, so a new list is needed
                        // before the next query adds to it.
                        recordInfo = null;
                        recordInfo = new ArrayList<Tb_record>();
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or updating views is only logged; a timeout still
                // queued then fires as usual.
                Log.e("aabbaa", "history Try--mGattUpdateReceiver");
            }
        }

    };

    /**
     * Caches a row's text views in its tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView remarks;
        TextView keytype;
        TextView cmd;
        TextView time;
    }

    private class HistoryListAdapter extends BaseAdapter {
        private List<Tb_record> list_info = new ArrayList<Tb_record>();
        private LayoutInflater mInflator;

        public HistoryListAdapter() {
            super();
            mInflator = HistoryActivity.this.getLayoutInflater();
        }

        /**
         * Stores the caller's list by reference without copying it.
         */
        public void addInfo(List<Tb_record> list_info) {
            this.list_info = list_info;
        }


        public Tb_record getInfo(int i) {
            return list_info.get(i);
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
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_history, null);
                viewHolder = new ViewHolder();
                viewHolder.remarks = (TextView) view.findViewById(R.id.remarks);
                viewHolder.keytype = (TextView) view.findViewById(R.id.keytype);
                viewHolder.cmd = (TextView) view.findViewById(R.id.cmd);
                viewHolder.time = (TextView) view.findViewById(R.id.time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Rows run in reverse order of arrival: with 3 records, row 0 shows index 2 and row 2
            // shows index 0.
            Tb_record tb_record = list_info.get(list_info.size()-i-1);
            // The key number is shown one-based, so a stored 0 appears as 1.
            viewHolder.remarks.setText(""+(tb_record.getKeynum()+1));
            viewHolder.keytype.setText(""+tb_record.getMileage());
            // Action type 1 gets the unlock label; every other value gets the lock label.
            if(tb_record.getActtype()==1){
                viewHolder.cmd.setText("解锁");
            }else {
                viewHolder.cmd.setText("闭锁");
            }
            viewHolder.time.setText(tb_record.getActtime());
            return view;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isdestroy=true;
        if(mHandler!=null){
            // Dropping a pending timeout keeps its dialog from opening on a destroyed activity.
            mHandler.removeMessages(1);
            mHandler = null;
        }
        if(mHistoryListAdapter!=null){
            mHistoryListAdapter=null;
        }
        // Any exception from unregistering is ignored.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception e){

        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only this action is listened for; registerReceiver adds the sender permission.
        intentFilter.addAction(BluetoothLeService.STATECHANG);
        return intentFilter;
    }

    private void initDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        final String now = sdf.format(new Date());
        Date date = new Date();
        // Date normalizes an out-of-range day of month, so subtracting 183 days moves back across
        // months. The result is the earliest day the picker offers, with now as the latest.
        date.setDate(new Date().getDate() - 183);
        final String sixMonthAgo = sdf.format(date);
        customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                // The result starts with yyyy-MM-dd, so its first 10 characters are the date. The
                // rest of this handler repeats the query steps of onResume.
                date_tv.setText(time.substring(0, 10));
                probar.setVisibility(View.VISIBLE);
                startime = ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText().toString(),"yyyy-MM-dd"));
                endtime= ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(date_tv.getText()+" 23:59:59","yyyy-MM-dd HH:mm:ss"));
                recordInfo.clear();
                mHandler.sendEmptyMessageDelayed(1,10*1000);
                app.mBluetoothLeService.sendCheckRecord(0,startime,endtime,0);
            }
        }, sixMonthAgo, now);
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false);
    }
}
