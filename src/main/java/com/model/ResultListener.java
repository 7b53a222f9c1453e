/*
 * Callback set for a request, each method but onFinish receiving the request's URL.
 */
package com.model;

import org.json.JSONArray;

public interface ResultListener {
	public void onDataReceived(JSONArray jsonArray, String requestUrl);
	public void onError(String requestUrl);
	public void onResult(String result,String requestUrl);
	public void onFinish();
}
