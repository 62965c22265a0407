package com.lanralin.instavoip.android.softphone.service;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.lanralin.instavoip.android.softphone.service.task.RunnableTask;

import org.apache.http.Header;

/**
 * Task which performs an async REST
 * call and posts the resulting data
 * JSON encoded into this class's base
 * data model.
 */
public abstract class APIDataTask<T> extends RunnableTask {

	/**
	 * The REST call specific URL. Modify
	 * this to call a specific REST endpoint.
	 *
	 * @return this task's REST call URL
	 */
	public abstract String getRestURI();

	/**
	 * @return the REST client to use for
	 * this REST call
	 */
	public abstract RestClient getRestClient();

	/**
	 * Called with the response data from the REST
	 * call, fully typed, if the call was a success.
	 *
	 * @param statusCode the server status code
	 * @param headers headers from the server
	 * @param rawJsonResponse the raw String JSON response
	 * @param response the formatted typed response
	 */
	public abstract void onCallSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response);

	/**
	 * Called if the REST call has failed.
	 *
	 * @param statusCode the server status code
	 * @param headers headers from the server
	 * @param throwable the cause of the failure
	 * @param rawJsonData the raw String JSON response
	 * @param errorResponse the error from the server
	 */
	public abstract void onCallFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse);

	/**
	 * Override to perform any n/a server data
	 * pruning to leave the raw JSON data available.
	 *
	 * @param jsonData the raw response
	 * @param isFailure if this response failed
	 * @return the parsed JSON data
	 */
	protected abstract T parseCallResponse(String jsonData, boolean isFailure) throws Throwable;

	/**
	 * Handler for spawning JSON parsing threads
	 * and calling methods for success and failure.
	 * Override parseCallResponse to perform any
	 * n/a server data formatting.
	 */
	protected AsyncHttpResponseHandler handler = new BaseJsonHttpResponseHandler<T>() {
		// The loopj handler calls this once the body has been parsed into T, so typed data reaches
		// subclasses through onCallSuccess only.
		@Override
		public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T data) {
			onCallSuccess(statusCode, headers, rawJsonResponse, data);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
			onCallFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
		}

		// Runs on the parsing thread the handler spawns, before onSuccess or onFailure. isFailure
		// is true when an error body is parsed, and that result arrives as errorResponse.
		@Override
		protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
			return parseCallResponse(rawJsonData, isFailure);
		}
	};

	/**
	 * Sends a GET with no request params, so getRestURI must already carry any query string. Every
	 * call reuses the same handler field.
	 */
	public void execute() {
		// call REST endpoint
		String restURI = getRestURI();
		getRestClient().get(restURI, null, handler);
	}

}
