/*
 * Hosts two fragments under a bottom navigation bar and keeps the application's websocket alive.
 * onCreate drops saved fragment state and shows the car fragment. It then starts the websocket,
 * registers a connectivity receiver and starts a repeating timer; onDestroy cancels the timer and
 * unregisters the receiver. The receiver and the timer share the application's networkavailable
 * flag: the receiver sets it from connectivity broadcasts, and the timer sends only while it is
 * positive. switchFragment keeps one fragment visible by hiding lastFragment and then adding or
 * showing the target.
 */
package com.rendavio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseAct {

    private FragmentManager mFragmentManager;
    private MineFragment mMineFragment;
    private MycarFragment mCarFragment;
    private Fragment lastFragment = null ;
    private BottomNavigationView mBottomNavigationView ;
    private FragmentTransaction mTransaction;
    /**
     * Key under which the platform stores fragment state in the activity bundle. Removing it keeps
     * the platform from recreating fragments from that bundle.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:fragments";
    List<Fragment> fragments = new ArrayList<Fragment>();
    private CtrApp app;
    private Timer m_timer;
    private TimerTask m_timerTask;
    private int networkavailable = 1;

    private BroadcastReceiver receiver ;                 //网络连接状态变化的监听者；

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            if ( clearFragmentsTag( )){
                savedInstanceState.remove( BUNDLE_FRAGMENTS_KEY ); }
        }
        setContentView(R.layout.activity_main);
        System.out.println("main-onCreate==========");
        mBottomNavigationView = (BottomNavigationView) findViewById( R.id.bnv1 ) ;
        mFragmentManager = getFragmentManager();      //获取FragmentManager 对象
        mMineFragment = new MineFragment();
        mCarFragment = new MycarFragment();
        fragments.add(mCarFragment);
        fragments.add(mMineFragment);
        // lastFragment is still null, so this only adds the car fragment into frag1.
        switchFragment( mCarFragment );       //进入Fragment 视图

        app = (CtrApp) getApplication();
        // Connects once at startup. The timer task later calls initwebsocket again whenever
        // app.mSocketClient is null.
        app.initwebsocket();  //连接服务器
        registerNetworkReceiver() ;                 //网络状态变化的监听
        initTimer() ;
        initListener() ;
        mBottomNavigationView.setItemIconTintList(null);
        // On any BLE state change the car fragment is shown and the car tab selected, whichever
        // tab was active. setSelectedItemId also fires the navigation listener, which calls
        // switchFragment for the car fragment a second time.
        setOnBleStateChangeListener(new OnBleStateChangeListener()
        {
            @Override
            public void onBleStateChange(int newState)
            {
                System.out.println("收到监听main==========");
                if (mCarFragment != null){
                    switchFragment( mCarFragment );       //进入Fragment 视图
                    mBottomNavigationView.setSelectedItemId( R.id.car ) ;
                }

            }
        });
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The timer and task are cancelled together. initTimer always sets both, so m_timerTask is
        // non-null whenever m_timer is.
        if (m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
            m_timerTask.cancel();
            m_timerTask = null;
        }
        // This pairs with registerReceiver in registerNetworkReceiver.
        if (receiver != null)
        {
            this.unregisterReceiver(receiver);
            receiver = null;
        }

    }
        //管理底部按钮事件
    private void initListener(){
        // Returning true marks the tapped item as selected. An id other than car or mine switches
        // nothing.
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch ( item.getItemId() ){
                    case R.id.car :                                     //我的车辆
                        switchFragment( mCarFragment );
                        break;
                    case R.id.mine:
                        switchFragment( mMineFragment );
                        break;
                }
                return true;
            }
        });
    }
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each field is filled only while it is still null, so an instance the activity already
        // holds is never replaced by one the manager attaches.
        if ( mCarFragment == null && fragment instanceof MycarFragment ){
            mCarFragment = (MycarFragment) fragment ;
        }else if (  mMineFragment == null  && fragment instanceof MineFragment ){
            mMineFragment = (MineFragment) fragment ;
        }
    }

    //切换fragment 视图
    private void switchFragment( Fragment fragment  ){
        // Each call opens its own transaction, stored in mTransaction.
        mTransaction = mFragmentManager.beginTransaction();
        // lastFragment is hidden only while visible. When the target is lastFragment itself, the
        // same transaction hides it and then shows it again.
        if ( lastFragment != null && ! lastFragment.isHidden() ){
            mTransaction.hide(lastFragment);
        }

        // The first call for a fragment adds it into frag1. Later calls only show it, so its views
        // and state survive tab switches.
        if ( !fragment.isAdded()){              //判断是否已经add
            mTransaction.add(R.id.frag1, fragment );
        }else{
            mTransaction.show( fragment );
        }
        lastFragment = fragment ;

        // commitAllowingStateLoss lets a switch run even after onSaveInstanceState, where commit
        // would throw. A change made then can be lost on restore.
        mTransaction.commitAllowingStateLoss();

    }
    /**
     * The task runs on the Timer's own background thread, first after 1000 ms and then every 8000
     * ms, so at 1 s, 9 s, 17 s and so on.
     */
    private void initTimer() {
        m_timer = new Timer();
        m_timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
               if (app.networkavailable > 0) {
                   // The token is sent over the websocket on each tick while the network flag is
                   // positive.
                   app.wss_sendmsg(app.token);
               }
                Log.e("mSocketClient", "application.mSocketClient=" + app.mSocketClient);
                // The reconnect check runs on every tick, even while the network flag is 0.
                if (app.mSocketClient == null)
                {
                    Log.e("aabbcc","application.initwebsocket()");
                    app.initwebsocket() ;
                }
            }
        };
        m_timer.schedule(m_timerTask, 1000, 8000);
    }

    private void registerNetworkReceiver()                        //网络状态变化的监听者
    {
        receiver = new IntenterBoradCastReceiver() ;                    // 首先，实例化类；
        IntentFilter filter = new IntentFilter();                       // 实例化 IntentFilter 对象；
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   // 添加你需要监听的广播属性；
        registerReceiver(receiver, filter);                               // 最后，记得注册；
    }

    public class IntenterBoradCastReceiver extends BroadcastReceiver                            //实现onReceive方法；
    {
        private  ConnectivityManager mConnectivityManager;
        private  NetworkInfo netInfo;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only CONNECTIVITY_ACTION, and this check repeats that rule.
            if( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION)) //检测到change
            {
                mConnectivityManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE);           // 获取管理器
                netInfo = mConnectivityManager.getActiveNetworkInfo();                              // 获取网络的连接情况；
                // The network counts as up only when an active network exists, is available and is
                // CONNECTED. In every other case the flag drops to 0 and a toast is shown.
                if( (netInfo != null) && (netInfo.isAvailable())  //有可用网络
                        && (netInfo.getState() == NetworkInfo.State.CONNECTED))
                {
                   app.networkavailable = 1 ;
                   if( (netInfo.getType() == ConnectivityManager.TYPE_WIFI) //当前使用无线连接；
                        || (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) ) // 当前使用的是有线连接；
                    {
                    }
                   else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE){           //当前使用移动连接；
                    }
                   // Each time connectivity comes back, whatever its type, initwebsocket is called
                   // again.
                   app.initwebsocket();                  //连接服务器
                }
                else {                                                          //无网络连接
                    Toast.makeText(MainActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    app.networkavailable = 0 ;
                }

            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        if ( outState != null ){
            if ( clearFragmentsTag( )){
                outState.remove( BUNDLE_FRAGMENTS_KEY );}
        }
    }

    /**
     * Decides whether saved fragment state is dropped. It returns true, so onCreate and
     * onSaveInstanceState both remove BUNDLE_FRAGMENTS_KEY.
     */
    protected boolean clearFragmentsTag( ){
        return true;
    }
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms exit. The first press shows a toast and stores its
            // time. A second press 1500 ms later exits, but one 2500 ms later only shows the toast
            // again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit(0) ends the process after finish, which also stops the timer thread.
                System.exit(0);
            }
            // Returning true consumes the back key, so the default finish does not run on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
