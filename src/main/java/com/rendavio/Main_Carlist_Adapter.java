/*
 * Feeds a list of activated cars and lets the user make one of them the default car. The
 * constructor starts doGetCarList at once, and its response fills cardataA and total, then calls
 * notifyDataSetChanged. getView marks the row whose devid equals application.devid. selectitem
 * maps a tapped position to its devid and passes it to doSelectCar, which posts it. On status 200,
 * doSelectCar copies car, device and borrow fields into the application, resets the Bluetooth
 * service and sets user_role to 1. Both requests carry the same four signed headers.
 */
package com.rendavio;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.ConvertUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main_Carlist_Adapter extends BaseAdapter {
    private Activity curact;
    private CtrApp application;
    /**
     * Null until the list request succeeds. Each read of it sits inside a try that catches the
     * resulting exception.
     */
    private JSONArray cardataA;
    /**
     * Row count. It is 0 until a response arrives and then equals cardataA.length(), so getView
     * positions stay inside the array.
     */
    private int total;

    public Main_Carlist_Adapter(Activity act){
        curact = act ;
        application = (CtrApp) curact.getApplication();
        // Loading starts during construction, so the first getCount returns 0 and rows appear only
        // after the response calls notifyDataSetChanged.
        doGetCarList() ;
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
        // The row id is simply the position.
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a layout is inflated only when convertView is null. Every look
        // set below must therefore be set in both branches of the devid test.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(curact);
            convertView = (RelativeLayout )mInflater.inflate(R.layout.listitem_maincarselect,  null);
        }
        try {
            TextView tag = (TextView) convertView.findViewById(R.id.text);
            JSONObject carItem = cardataA.getJSONObject(position);
            String carno = carItem.getString("carno");
            int devid = carItem.getInt("devid");
            tag.setText(carno);
            // A car is highlighted when its devid matches the application's current devid. A
            // recycled row of another car gets the layout's plain look back.
            if (devid == application.devid ){
                tag.setBackgroundResource(R.drawable.textbackground_select);
                tag.setTextColor(Color.WHITE);
            }else{
                tag.setBackgroundResource(R.drawable.item_bg);
                tag.setTextColor(curact.getResources().getColor(R.color.title_text_color));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    private String doGetCarList() {
        String url ;

        // These query parameters match the signedParams string that is signed in getHeaders.
        url = application.apiaddr + "aodsmart/carList?flag=0&page=0&pagesize=-1&activated=1";

        RequestQueue rq = application.getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response -> " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if (status == 200 ){
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                cardataA = dataObj.getJSONArray("list");
                                // The count comes from the array itself, not from a server total
                                // field.
                                total = cardataA.length();
                                if ( total == 0 ){
                                    // An empty list still reaches notifyDataSetChanged, so old
                                    // rows are cleared.
                                    Toast.makeText(curact, "当前无可选择车辆", Toast.LENGTH_SHORT).show();
                                }
                                // Makes the list call getCount and getView again with the new
                                // data.
                                notifyDataSetChanged();
                            }else {
                                String msg = jsonObject.getString("message");
                                Toast.makeText(curact, ""+msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (org.json.JSONException e) {
                            Log.e("aabbcc", e.getMessage(), e);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aabbcc", error.getMessage(), error);
                Toast.makeText(curact,R.string.netword_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String timestamp = "" + System.currentTimeMillis() / 1000;
                // Current milliseconds followed by a random int. For example, millis 1000 and
                // random 7 give "10007". The header sends this value with a fixed prefix in front.
                String nonce = "" +System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                String signedParams = "{flag=0,page=0,pagesize=-1,activated=1}";
                // The signature covers the fixed query text, the token, the timestamp and the
                // unprefixed nonce.
                String signature = application.getmySignature(signedParams,application.token,timestamp,nonce);

                headers.put("token", application.token);
                headers.put("timestamp",timestamp);
                headers.put("nonce", "aod12346" + nonce);
                headers.put("signature", signature);

                return headers;
            }

        };

        rq.add(stringRequest);
        return "123";
    }

    // 选中了某个车
    public void selectitem(int position){
        Log.e("aabbcc","postion:"+position);
        try {
            // position indexes cardataA. A tap before the list has loaded throws, is caught below,
            // and sends nothing.
            JSONObject carObj = cardataA.getJSONObject(position);
            int devid = carObj.getInt("devid");
            // Only the devid leaves this method. The server's response decides which car becomes
            // current.
            doSelectCar(devid) ;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    // 选中某个车
    private String doSelectCar(final  int  devid) {
        String url ;

        url = application.apiaddr + "aodsmart/appDefalultCarSelect";

        RequestQueue rq = application.getRequestQueue();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response received");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if (status == 200 ){
                                // The success toast shows as soon as status is 200, before any
                                // data is parsed.
                                Toast.makeText(curact, R.string.select_car_succes, Toast.LENGTH_SHORT).show();
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                if (dataObj != null) {
                                    // A missing data or carinfo key makes getJSONObject throw.
                                    // That skips the rest of this branch, including the Bluetooth
                                    // reset and the role change, and the outer handler logs the
                                    // JSONException.
                                    JSONObject carInfo =  dataObj.getJSONObject("carinfo");
                                    if (carInfo != null) {
                                        application.carno = carInfo.getString("carno") ;
                                    }
                                    // Device and borrow fields are parsed in their own try. A
                                    // missing DevInfo or borrow key stops these updates, but the
                                    // Bluetooth reset and role change below still run.
                                    try {
                                        JSONObject devInfo = dataObj.getJSONObject("DevInfo");
                                        if (devInfo != null) {
                                            application.devid = devInfo.getInt("devid") ;
                                            application.sn = devInfo.getString("sn");
                                            application.service_time = devInfo.getLong("service_time");
                                            application.bt_key = devInfo.getString("ble_key");
                                            String ble_mac = devInfo.getString("ble_mac");
                                            // Spaces are removed and four zeros are prepended, so
                                            // "AA BB CC DD EE FF" becomes "0000AABBCCDDEEFF", 16
                                            // hex digits or 8 bytes. The long that byteArray2long
                                            // returns for those bytes is stored as decimal text.
                                            ble_mac = "0000"+ble_mac.replace(" ","");
                                            byte[] macdata = ConvertUtils.hexStr2Bytes(ble_mac);
                                            application.ble_mac = String.valueOf(ConvertUtils.byteArray2long(macdata));
                                        }
                                        // optJSONObject returns null when BorrowInfo is absent. A
                                        // car without it resets lendid to 0 and key_id to "0".
                                        JSONObject borrowinfo = dataObj.optJSONObject("BorrowInfo");
                                        if (borrowinfo != null) {
                                            application.lendid = borrowinfo.getInt("lendid") ;
                                            application.key_id = borrowinfo.getString("key_id_dec");
                                            System.out.println("打印一下这个keyid44=="+application.key_id);
                                        }
                                        else {
                                            application.lendid = 0 ;
                                            application.key_id = "0";
                                            System.out.println("打印一下这个keyid55=="+application.key_id);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // After a successful selection, an existing BLE service is marked
                                // disconnected, disconnected and closed, and its secret flag is
                                // set to 0.
                                if (application.mBluetoothLeService != null){
                                    application.mBluetoothLeService.state.setbledisconnected();
                                    application.mBluetoothLeService.disconnect();
                                    application.mBluetoothLeService.setSecretflg(0) ;
                                    application.mBluetoothLeService.ble_close();
                                }
                                // Set on every successful selection, even when parsing of the
                                // device fields failed.
                                application.user_role = 1 ;
                            }else {
                                String msg = jsonObject.getString("message");
                                Toast.makeText(curact, ""+msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (org.json.JSONException e) {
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
                // The POST body carries only devid, as decimal text.
                Map<String, String> params = new HashMap<String, String>();
                // 在这里设置需要post的参数
                params.put("devid", ""+devid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String timestamp = "" + System.currentTimeMillis() / 1000;
                String nonce = "" +System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                // The signed text is the params map's toString, for example {devid=12}, so it
                // matches the body's single key. A second getParams call builds the same one-key
                // map.
                String signature = application.getmySignature(getParams().toString(),application.token,timestamp,nonce);

                headers.put("token", application.token);
                headers.put("timestamp",timestamp);
                headers.put("nonce", "aod12346" + nonce);
                headers.put("signature", signature);

                return headers;
            }

        };

        rq.add(postRequest);
        // The constant return value is ignored by selectitem.
        return "123";
    }
}
