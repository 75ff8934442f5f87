/*
 * Edits an existing vehicle entry or fills in a new one for a device. A devid extra of 0, or no
 * devid extra, takes the device sn from the intent. Any other devid makes dogetInfo load the
 * plate, VIN, logo id, brand and sn from the server into the form. Picking a logo opens
 * LogolistActivity with request code 17, and its result sets imageId and the brand label. Save
 * requires a logo and both texts, then dosaveInfo posts them with device_sn and signed headers and
 * closes the screen on status 200.
 */
package com.rendavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.CommonUtils;
import com.utils.DialogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 编辑车辆信息
 */
public class EditActivity extends BaseAct implements View.OnClickListener {

    private Activity curact;
    private CtrApp app;

    protected String[] logoname;
    protected EditText carlogo,motologo;
    protected Button edit_save,select,edit_delete;

    /**
     * devid 0 means a new entry. imageId 0 means no logo has been chosen yet, which blocks saving.
     */
    protected int devid,imageId = 0;
    protected TextView bleaddr,iccar;
    protected String bluetoothaddr;
    protected String carnumber,motonumber,nameID;
    /**
     * Comes from the "sn" extra for new entries or from the server reply otherwise. It is sent as
     * "sn" when saving.
     */
    private String device_sn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        app = (CtrApp)getApplication();
        curact=this;
        logoname = getResources().getStringArray(R.array.chebiao);

        iccar = (TextView) findViewById(R.id.imagecar);
        carlogo = (EditText) findViewById(R.id.edit_carlogo);
        motologo =(EditText)findViewById(R.id.edit_motologo);
        edit_save =(Button)findViewById(R.id.edit_save);
        select = (Button) findViewById(R.id.edit_selectic);
        edit_delete=(Button)findViewById(R.id.edit_delete);

        select.setOnClickListener(this);
        edit_save.setOnClickListener(this);
        edit_delete.setOnClickListener(this);
        try
        {
            Intent resultIntent = getIntent();
            // A missing extra defaults to 0 and is handled as a new entry.
            devid = resultIntent.getIntExtra("devid",0);
            System.out.println("打印一下传值=="+"devid :"+devid);

        if(devid==0){
            device_sn=resultIntent.getStringExtra("sn");

            if (mOnBleStateChangeListener != null){
                mOnBleStateChangeListener.onBleStateChange(1);
            }
        }
        else
        {
            // The request runs asynchronously. Fields stay empty until the response arrives.
            dogetInfo(devid);

        }

        }catch (Exception e ){
            Log.e("EditActivity","try--onCreate2");

        }
        Button back=(Button)findViewById(R.id.time_backbtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with both request code and result code 17 is used. Other results change
        // nothing.
        if (requestCode == 17 && resultCode == 17 ){
            Bundle extras = data.getExtras();
            imageId = extras.getInt("imageId");
            nameID = extras.getString("paceId");
            iccar.setText(nameID);
            System.out.println("打印一下传回来的值====" + " +imageID:" + imageId + "-----maneID:" +nameID);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.edit_delete:
                deleteDialog(devid);
                break;
            case R.id.edit_selectic:
                Intent intent =new Intent(EditActivity.this, LogolistActivity.class);
                startActivityForResult(intent,17);
                break;
            case R.id.edit_save:

                // Trimming makes input of only spaces count as empty.
                carnumber = carlogo.getText().toString().trim();
                motonumber = motologo.getText().toString().trim();
                // Saving needs a chosen logo and non-empty plate and VIN. Otherwise a toast asks
                // for the missing input.
                if(imageId !=0&&!carnumber.equals("")&&!motonumber.equals(""))
                { dosaveInfo(device_sn);}
                else
                    Toast.makeText(this, R.string.noempty, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * 删除弹窗
     */
    private void deleteDialog(int devid)
    {
        DialogUtil.showDialog(curact, getResources().getString(R.string.delete_car), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, null);

    }


    /**
     *点击编辑，填入原车辆信息
     */

    private String dogetInfo(final int devid){
        // devid goes in the query string. The signature built in getHeaders covers the same value.
        String url=app.apiaddr + "aodsmart/carInfoDetail?devid="+devid;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,url,
            new Response.Listener<String>() {
                @Override
                 public void onResponse(String response) {
                  Log.d("aabbcc", "response -> " + response);
                  try  {
                        JSONObject jsonObject = new JSONObject(response);
                        // Any status other than 200 leaves the form as it is, with no message.
                        if(jsonObject.getInt("status") == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject carinfo =data.getJSONObject("carinfo");
                            carlogo.setText(carinfo.getString("carno"));
                            motologo.setText(carinfo.getString("vin"));
                            imageId = carinfo.getInt("logo_id");
                            // org.json's getString returns the text "null" for a JSON null. An
                            // empty value or that text leaves the label unchanged.
                            if (!TextUtils.isEmpty(carinfo.getString("brand_chn")) && !carinfo.getString("brand_chn").equals("null")){
                                iccar.setText(carinfo.getString("brand_chn"));
                            }
                            JSONObject devinfo = data.getJSONObject("devinfo");
                            // Saving uses this sn, so a save before this reply arrives sends the
                            // value left by onCreate.
                            device_sn = devinfo.getString("sn");


                        }

                    } catch (JSONException e) {
                        Log.e("aabbcc", "try-- dogetInfo" + e.getMessage(), e);
                    }
                }
            },
                new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("aabbcc", error.getMessage(), error);
                    Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
                }
            }
        ){
            @Override
            protected Map<String, String> getParams()
            {
                // Volley sends getParams only as a body for POST and PUT, so for this GET the map
                // is unused.
                Map<String, String> params = new HashMap<>();

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError   {
                Map<String,String> headers=new HashMap<>();

                // The timestamp is in seconds. The nonce is the millisecond time followed by a
                // random non-negative int. The header carries the nonce with a fixed prefix, while
                // the signature uses it without the prefix.
                String timestamp=((System.currentTimeMillis()/1000))+"";
                String nonce=System.currentTimeMillis()+""+ ThreadLocalRandom.current().nextInt(0,Integer.MAX_VALUE);
                // The signed text mirrors a one-entry map's toString. For example, devid 7 gives
                // "{devid=7}".
                String signature=CtrApp.getmySignature("{devid="+devid+"}",app.token,timestamp,nonce);

                headers.put("timestamp",timestamp);
                headers.put("nonce","aod12346"+nonce);
                headers.put("token",app.token);
                headers.put("signature",signature);
                return headers;
            }
        };
        app.getRequestQueue().add(stringRequest);
        return "123";
    }
    /**
     * 保存/添加新车信息
     */
    private String dosaveInfo(final String sn) {
        String url=app.apiaddr+ "digitaldevice/saveInfo";
        StringRequest stringRequest;

        // When CommonUtils.isFastClick(2) reports a repeated click, no request is sent.
        if(!CommonUtils.isFastClick(2)){
            stringRequest = new StringRequest(Request.Method.POST,url,
                    new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                     Log.d("aabbcc", "response -> " + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Status 200 shows a toast and closes the screen. Any other status
                                // shows the server's message.
                                if (jsonObject.getInt("status") == 200) {
                                    Toast.makeText(curact, "保存成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    String errmsg = jsonObject.getString("message");
                                    Toast.makeText(curact, "" + errmsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.e("aabbcc", "try-- dosaveInfo" + e.getMessage(), e);
                            }
                        }

                },
                    new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("aabbcc", error.getMessage(), error);
                        Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
                    }
            }
            ) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("sn", sn);
                    // is_bind is always sent as "0" from this screen.
                    params.put("is_bind", "0");
                    params.put("number",  carnumber);
                    params.put("vin", motonumber);
                    // imageId is sent as decimal text. Only non-zero values reach here because of
                    // the check in onClick.
                    params.put("logo_id", imageId + "");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();

                    String timestamp = ((System.currentTimeMillis() / 1000)) + "";
                    String nonce = System.currentTimeMillis() + "" + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                    // The signed text is the params map's toString, such as "{sn=..., vin=...}" in
                    // HashMap iteration order. getParams rebuilds the map from the current fields
                    // on each call.
                    String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, nonce);

                    headers.put("timestamp", timestamp);
                    headers.put("nonce", "aod12346" + nonce);
                    headers.put("token", app.token);
                    headers.put("signature", signature);
                    return headers;
                }
            };
            app.getRequestQueue().add(stringRequest);

        }else {
            // The fast-click toast appears only while CommonUtils.msgflg is below 3.
            if(CommonUtils.msgflg < 3){
                Toast.makeText(curact, R.string.click_fast, Toast.LENGTH_SHORT).show();
            }
            // A null return means the click was throttled. Otherwise the method returns "123"
            // after queuing the request.
            return null;
        }
        return "123";
    }


}
