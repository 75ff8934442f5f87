/*
 * Shows a searchable list of brands fetched from the server and returns the tapped brand to the
 * caller. onCreate wires the back button, the search box and the list, then calls dogetLogoList
 * once; each later edit of the search box calls it again. dogetLogoList sends a signed GET through
 * the application's Volley queue. An accepted response stores the returned array in brandArr and
 * the server's total in count, then sets a fresh MyAdapter that reads both fields. A row tap reads
 * logo_id and brand_chn from brandArr at that position and finishes with result code 17.
 */
package com.rendavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogolistActivity extends BaseAct {

    /**
     * Supplies the API base address, the request queue, the token and the getmySignature call that
     * dogetLogoList uses for every request.
     */
    private CtrApp application ;
    private Activity curact;
    private Button bt_return;
    private ListView namelist;
    private EditText searchedit;
    /**
     * Holds the list array of the last accepted response. MyAdapter and the row click handler both
     * index it by the same row position, so a tapped row maps to the brand it displays.
     */
    JSONArray brandArr;
    /**
     * Row count given to the ListView. It comes from the server's data.total field, not from
     * brandArr.length().
     */
    int count ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logolist);
        application =  (CtrApp) getApplication();
        curact = this;
        bt_return = (Button) findViewById(R.id.time_backbtn);
        bt_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curact.finish();
            }
        });
        searchedit = (EditText) findViewById(R.id.searchedit) ;
        searchedit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit starts a new request. Only the response for the keyword still in the
                // box sets the list.
                dogetLogoList();
            }
        });

        namelist = (ListView)findViewById(R.id.namelist) ;
        namelist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // position is the tapped row. It indexes the same brandArr the adapter
                    // draws rows from. A JSONException here is logged and the screen stays open.
                    JSONObject logoitem =  brandArr.getJSONObject(position);
                    int logoId= logoitem.getInt("logo_id");
                    String paceId= logoitem.getString("brand_chn");

                    // The result reuses the Intent that started this activity, so putExtras adds
                    // imageId and paceId to any extras it already carried.
                    Intent intent = getIntent();

                    Bundle b = new Bundle();
                    b.putInt("imageId",logoId);
                    b.putString("paceId",paceId);
                    intent.putExtras(b);
                    // The caller receives result code 17 in onActivityResult once finish runs.
                    setResult(17,intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Initial load, using whatever text the search box holds at this point as the keyword.
        dogetLogoList();
    }

    /*
    * 获取服务器品牌列表
    * */
    public String dogetLogoList(){
        String url ;
        // Final so the response listener can compare it with the box's text when the response
        // arrives.
        final String keyword = searchedit.getText().toString();
        // Uri.encode percent-escapes the keyword so spaces and non-ASCII text form a valid query.
        // The same page, pagesize and keyword values reappear in signedParams in getHeaders.
        url = application.apiaddr+"car/carBrandList?page=0&pagesize=-1&keyword=" + Uri.encode(keyword);

        RequestQueue rq = application.getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response -> " + response);
                        if (!keyword.equals(searchedit.getText().toString())) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if (status == 200 ){
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                brandArr = dataObj.getJSONArray("list");
                                count =  dataObj.getInt("total");
                                // A new adapter is set for each accepted response instead of
                                // notifying the old one. It reads the new brandArr and count when
                                // the ListView queries it.
                                namelist.setAdapter(new MyAdapter(curact));
                            }else {
                                String msg = jsonObject.getString("message");
                                // A non-200 status shows the server's message and leaves the
                                // current list unchanged.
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
                // A network failure also leaves the list as it was.
                Toast.makeText(curact, "网络错误", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Empty map: Volley sends no body for a GET, so every value travels in the URL.
                return new HashMap<String, String>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Seconds since the epoch as decimal text. It is sent in a header and also passed
                // to getmySignature.
                String timestamp = "" + System.currentTimeMillis() / 1000;
                // Current milliseconds followed directly by a random non-negative int. For
                // example, millis 1000 and random 7 give "10007".
                String nonce = "" +System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);

                // Built from the box's text at the moment headers are made, in a braces-and-commas
                // form. It is passed to getmySignature together with the token, timestamp and
                // nonce.
                String signedParams = "{page=0,pagesize=-1,keyword=" +searchedit.getText()+"}";
                String signature = application.getmySignature(signedParams,application.token,timestamp,nonce);

                headers.put("token", application.token);
                headers.put("timestamp",timestamp);
                // The header nonce carries a fixed prefix. The signature was computed on nonce
                // without it.
                headers.put("nonce", "aod12346" + nonce);
                headers.put("signature", signature);

                return headers;
            }

        };

        rq.add(stringRequest);
        // The return value is a constant, and the calls in this file ignore it.
        return "123";
    }

    /**
     * Reads the activity's count and brandArr fields directly, so it reflects whichever response
     * last set them.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MyAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return count ;
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId return placeholders. The click handler reads brandArr itself
            // instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View LogoList = inflater.inflate(R.layout.listitem_logo, null);
            // Any exception, such as an index past brandArr's end or a missing brand_chn key, is
            // printed. The row then keeps its layout's default text.
            try {
                TextView n_logoname = (TextView) LogoList.findViewById(R.id.logo_name);
                JSONObject caritem =  brandArr.getJSONObject(i);
                n_logoname.setText(caritem.getString("brand_chn"));
            } catch (Exception e) {
                e.printStackTrace();;
            }
            return LogoList;
        }
    }
}
