/*
 * Sends one HTTP request to a path under AppDefine.baseUrl and passes the answer to a callback as
 * a JSONObject plus an error flag. The constructor fixes the full URL, the method, the parameters
 * and a start time, and request() builds a Volley StringRequest from them. A body that parses as
 * JSON gives (json, false). A parse failure or any Volley error gives an empty JSONObject and
 * true.
 */
package com.torroren.honyaku.helper

import android.util.Log
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.define.AppDefine
import org.json.JSONException
import org.json.JSONObject

/**
 * The method default of 0 is Volley's Request.Method.GET.
 */
class ApiManager(
    path: String,
    method: Int = 0,
    params: Map<String, String> = HashMap()
) {

    var url = ""
    /**
     * This is set at construction, so the logged response time also counts any delay before
     * request() is called.
     */
    var start = 0L
    var parameters: Map<String, String> = HashMap()
    var method = 0

    init{
        this.url = AppDefine.baseUrl + path
        start = System.currentTimeMillis()
        this.method = method
        parameters = params
        Log.d("[API]","[LOG] url => "+this.url)
        Log.d("[API]","[LOG] method => "+method)
        Log.d("[API]","[LOG] params => "+params)
    }

    fun request(callback:(JSONObject, Boolean) -> Unit){
        // Each call creates its own request queue, and stops it once the answer is in, so that its
        // dispatcher threads end.
        val volleyQueue = Volley.newRequestQueue(MyApp.context)
        val stringReq = object : StringRequest(
            method,
            url,
            Response.Listener<String> { response ->
                volleyQueue.stop()
                var strResp = response.toString()
                var jsonObj: JSONObject
                val end = System.currentTimeMillis()
                val time = (end - this.start).toString() + "ms"
                Log.d("[API]", "[LOG][API TIME] url => "+this.url+") || response time => "+time)
                try {
                    jsonObj = JSONObject(strResp)
                    callback(jsonObj,false)
                } catch (e: JSONException) {
                    Log.e("[API][ERROR]", e.toString())
                    // Callers get the same empty-object-and-true result for malformed JSON as for
                    // network failures, so they can't tell the two apart.
                    callback(JSONObject(),true)
                }
            },
            Response.ErrorListener { volleyError ->
                volleyQueue.stop()
                callback(JSONObject(), true)
            })
        {
            // Volley form-encodes getParams into the body only for methods that send one, such as
            // POST or PUT, so for GET these parameters are not sent.
            override fun getParams(): Map<String, String> {
                return parameters
            }
        }
        volleyQueue.add(stringReq)
    }
}
