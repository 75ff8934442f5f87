/*
 * Retrofit interface whose one method builds a POST call to a two-segment path and returns the raw
 * response body.
 */
package com.network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 功能描述: POST具体请求的描述接口
 */
public interface HttpPostRequest {
    /**
     * Both segments are filled from the arguments, so control "a" and func "b" post to "/a/b"; the
     * call has no request body.
     */
    @POST("/{control}/{func}")
    Call<ResponseBody> repo(@Path("control") String control, @Path("func") String func);
}
