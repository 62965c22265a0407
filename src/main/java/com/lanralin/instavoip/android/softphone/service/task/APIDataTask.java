/*
 * Runs one REST GET as a step in a RunnableTask queue. execute stores the queue, builds the
 * absolute URL through the subclass's RestClient and sends the request with a JSON response
 * handler. The handler passes parsing to parseCallResponse and the result to onCallSuccess or
 * onCallFailure. Either way it then calls runNext, so the next queued task starts only after this
 * response has been handled. Subclasses supply the client, the URI, the parser and the callbacks.
 */
package com.lanralin.instavoip.android.softphone.service.task;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.lanralin.instavoip.android.softphone.service.RestClient;

import java.util.Queue;

import org.apache.http.Header;

public abstract class APIDataTask<T> extends RunnableTask {

    private Queue<RunnableTask> runQueue;

    /**
     * The response handler is created with the task, and its callbacks read runQueue, so they
     * continue whichever queue the latest execute call stored.
     */
    AsyncHttpResponseHandler handler = new BaseJsonHttpResponseHandler<T>() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T data) {
            onCallSuccess(statusCode, headers, rawJsonResponse, data);
            // The subclass callback runs before runNext, so anything it stores is in place when
            // the following task executes.
            runNext(runQueue);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
            onCallFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            runNext(runQueue);
        }

        @Override
        protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            return parseCallResponse(rawJsonData, isFailure);
        }
    };

    @Override
    public void execute(Queue<RunnableTask> runQueue) {
        // The queue is stored before the request goes out because the handler's callbacks need it
        // later; it is null when RunnableUpdateTimer.runNow executes an unregistered task
        // directly, and runNext then does nothing.
        this.runQueue = runQueue;
        String restURI = getRestClient().getAbsoluteUrl(getRestURI());
        getRestClient().get(restURI, null, handler);
    }

    abstract protected T parseCallResponse(String rawJsonData, boolean isFailure) throws Throwable;
    abstract public void onCallSuccess(int statusCode, Header[] headers, String rawJsonResponse, T data);
    abstract public void onCallFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse);


    abstract public RestClient getRestClient();
    abstract public String getRestURI();
}
