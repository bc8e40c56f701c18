/*
 * Runs one HTTPS request in doInBackground and returns the response body as text, which
 * onPostExecute passes with the status code to the subclass through onResponseReceived. A subclass
 * fills the shared parameter map, can veto the call through shouldDownloadData, and turns the text
 * into its own ResponseObject. The chosen PutParamDataType decides how the parameters become the
 * request method and body, and this happens before the status is read. Cancellation is checked
 * before the status is read, after each body line and after the whole body. If the task is
 * cancelled, onCancelled tells the listener through onCallAborted.
 */
package com.zenratra.keosklib.serverapi;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class AbstractGenericAPICall<ResponseObject> extends AsyncTaskThreadPool<Void, Void, String> {

    /**
     * Reported to the listener only from onCancelled, where no status is known.
     */
    public static final int NO_STATUS_CODE = -1;

    private static final String LOG_TAG = AbstractGenericAPICall.class.getSimpleName();
    private final Context mContext;
    private String mUrlString;
    /**
     * Decides which add method builds the request body; form encoding with PUT is the default.
     */
    private PutParamDataType mPutParamDataType = PutParamDataType.XWwwFormUrlencoded;
    /**
     * Used only when the parameter map is empty; with parameters, each add method picks PUT or
     * POST itself.
     */
    private String mRequestMethod = "GET";
    /**
     * Holds name/value pairs for the form bodies; for JSON it holds the whole body text under the
     * key "JSON", the enum constant's name.
     */
    private final HashMap<String, String> mPutParameters;
    private GenericApiCallListener<ResponseObject> mGenericListener;
    /**
     * This is 0, not NO_STATUS_CODE, if the call fails, even after a response code was read.
     */
    protected int mStatusCode;

    /**
     * The parameter map starts empty and is filled by subclasses through getPutParameters before
     * the task runs.
     */
    public AbstractGenericAPICall(Context context) {
        super();
        mContext = context;
        mPutParameters = new HashMap<>();
    }

    protected Context getContext() {
        return mContext;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    public void setPutParamDataType(PutParamDataType putParamDataType) {
        mPutParamDataType = putParamDataType;
    }

    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    /**
     * The field itself is returned, so entries a subclass adds here are exactly what the add
     * methods send.
     */
    protected HashMap<String, String> getPutParameters() {
        return mPutParameters;
    }

    public void setListener(GenericApiCallListener<ResponseObject> genericListener) {
        mGenericListener = genericListener;
    }

    public GenericApiCallListener<ResponseObject> getGenericListener() {
        return mGenericListener;
    }

    /**
     * Returns "" when the subclass vetoes the call or an IOException occurs, null when cancelled,
     * and otherwise the body text.
     */
    @Override
    protected String doInBackground(Void... params) {
        Log.i(LOG_TAG, "starting api call for: " + mUrlString);
        // Stays empty on the veto and failure paths, so onResponseReceived gets "" rather than
        // null in those cases.
        String response = "";
        // On a veto no connection is made and mStatusCode keeps its earlier value, which is 0 for
        // a new task.
        if (!shouldDownloadData()) {
            Log.i(LOG_TAG, "api call denied by subclass for: " + mUrlString);
            return response;
        }
        HttpsURLConnection httpsURLConnection = null;
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        BufferedReader bufReader = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it lands in the
            // catch with status 0.
            URL url = new URL(mUrlString);

            // The connection is cast to the HTTPS type, so the URL must use the https scheme.
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setInstanceFollowRedirects(true);
            // Method, headers and body must be set here, before getResponseCode sends the request.
            switch (mPutParamDataType) {
                case JSON:
                    addJsonPutParams(httpsURLConnection);
                    break;
                case POST:
                    addPostParams(httpsURLConnection);
                    break;
                case XWwwFormUrlencoded:
                    addPutParams(httpsURLConnection);
                    break;
            }
            // abort connection if task has been cancelled
            if (isCancelled()) {
                Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                httpsURLConnection.disconnect();
                return null;
            }
            // This sends the request and waits for the status line; a network failure here throws
            // into the catch.
            mStatusCode = httpsURLConnection.getResponseCode();
            Log.i(LOG_TAG, "api call response code received for: " + mUrlString + "; response code: " + mStatusCode);
            // Statuses of 400 and above read the error stream, so a 404 with a body still delivers
            // that body to the subclass with status 404.
            if (mStatusCode < 400) {
                inStream = httpsURLConnection.getInputStream();
            } else {
                inStream = httpsURLConnection.getErrorStream();
                // An error status without a body has no error stream, so the body is read as empty.
                if (inStream == null) {
                    inStream = new ByteArrayInputStream(new byte[0]);
                }
            }
            // Each line gets "\n" appended, so a body "a\r\nb" becomes "a\nb\n" and a final
            // newline is always present. The reader uses the platform default charset.
            StringBuffer buffer = new StringBuffer();
            inStreamReader = new InputStreamReader(inStream);
            bufReader = new BufferedReader(inStreamReader);
            String inputLine;
            while ((inputLine = bufReader.readLine()) != null) {
                // abort connection if task has been cancelled
                if (isCancelled()) {
                    Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                    inStream.close();
                    inStreamReader.close();
                    bufReader.close();
                    return null;
                }
                buffer.append(inputLine + "\n");
            }
            response = buffer.toString();
            Log.i(LOG_TAG, "api call response received for: " + mUrlString + "; response: " + response);
            // abort connection if task has been cancelled
            if (isCancelled()) {
                Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                inStream.close();
                inStreamReader.close();
                bufReader.close();
                return null;
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            // A failure while the body is read must not pass for the status read before it.
            mStatusCode = 0;
            Log.i(LOG_TAG, "api call failed for:" + mUrlString + "; error: " + ioException.getLocalizedMessage());
        } finally {
            // disconnect http url connection
            if (httpsURLConnection != null) {
                // The finally block runs on every path, including the cancelled returns; failures
                // while closing are only logged and do not change the result.
                httpsURLConnection.disconnect();
            }
            // close input stream
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
                }
            }
            // close input stream reader
            if (inStreamReader != null) {
                try {
                    inStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
                }
            }
            // close buffered reader
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
                }
            }
        }
        Log.i(LOG_TAG, "api call finished for :" + mUrlString);
        return response;
    }

    /**
     * The subclass sees the result before the base class finishes its own completion step.
     */
    @Override
    protected void onPostExecute(String responseData) {
        onResponseReceived(responseData, mStatusCode);
        super.onPostExecute(responseData);
    }

    @Override
    protected void onCancelled() {
        // A missing listener is skipped; the message is always null and cancelled always true
        // here.
        if (mGenericListener != null) {
            mGenericListener.onCallAborted(mUrlString, true, NO_STATUS_CODE, null);
        }
        super.onCancelled();
    }

    /**
     * Returning false skips the network entirely and yields an empty response.
     */
    protected abstract boolean shouldDownloadData();

    /**
     * On failure this receives "" with status 0; for error statuses it receives the error body
     * with the real code.
     */
    protected abstract void onResponseReceived(String responseData, int status_code);

    /**
     * Form-encodes the map as the PUT body. For example, {a="x y", b="1"} gives "a=x+y&b=1" or
     * "b=1&a=x+y". The index check puts "&" between pairs but never after the last.
     */
    private void addPutParams(HttpsURLConnection httpURLConnection) throws IOException {
        OutputStream out = null;
        try {
            if (mPutParameters.size() > 0) {
                Log.i(LOG_TAG, "put params:");
                int length = mPutParameters.size();
                int index = 0;
                StringBuffer urlParameters = new StringBuffer();
                for (Map.Entry<String, String> parameter : mPutParameters.entrySet()) {
                    index++;
                    // Keys and values are URL encoded as UTF-8; pair order follows HashMap
                    // iteration, not insertion.
                    urlParameters.append(String.format(Locale.US, "%s=%s", URLEncoder.encode(parameter.getKey(), "UTF-8"), URLEncoder.encode(parameter.getValue(), "UTF-8")));
                    if (index < length) {
                        urlParameters.append("&");
                    }
                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", parameter.getKey(), parameter.getValue()));
                }
                // The method and doOutput must be set before getOutputStream opens the body.
                httpURLConnection.setRequestMethod("PUT");
                httpURLConnection.setDoOutput( true );
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = httpURLConnection.getOutputStream();
                out.write( urlParameters.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // With no parameters no body is written and the configured method, GET by default,
                // is used.
                httpURLConnection.setRequestMethod(mRequestMethod);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the same form-encoded body as addPutParams, but sends it with POST.
     */
    private void addPostParams(HttpsURLConnection httpURLConnection) throws IOException {
        OutputStream out = null;
        try {
            if (mPutParameters.size() > 0) {
                Log.i(LOG_TAG, "post params:");
                int length = mPutParameters.size();
                int index = 0;
                StringBuffer urlParameters = new StringBuffer();
                for (Map.Entry<String, String> parameter : mPutParameters.entrySet()) {
                    index++;
                    urlParameters.append(String.format(Locale.US, "%s=%s", URLEncoder.encode(parameter.getKey(), "UTF-8"), URLEncoder.encode(parameter.getValue(), "UTF-8")));
                    if (index < length) {
                        urlParameters.append("&");
                    }
                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", parameter.getKey(), parameter.getValue()));
                }
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput( true );
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = httpURLConnection.getOutputStream();
                out.write( urlParameters.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                httpURLConnection.setRequestMethod(mRequestMethod);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends only the value stored under the "JSON" key as the PUT body; any other map entries are
     * ignored.
     */
    private void addJsonPutParams(HttpsURLConnection httpURLConnection) throws IOException {
        OutputStream out = null;
        try {
            if (mPutParameters.size() > 0) {
                Log.i(LOG_TAG, "put params:");
                // The JSON type always uses PUT when parameters exist, whatever mRequestMethod
                // says.
                httpURLConnection.setRequestMethod("PUT");
                httpURLConnection.setDoOutput( true );
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                out = httpURLConnection.getOutputStream();
                String jsonParamAsText = mPutParameters.get(mPutParamDataType.toString());
                out.write( jsonParamAsText.getBytes(StandardCharsets.UTF_8));
            } else {
                httpURLConnection.setRequestMethod(mRequestMethod);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * XWwwFormUrlencoded and POST both send form-encoded bodies and differ only in method; JSON
     * sends the raw text stored under its own name.
     */
    public enum PutParamDataType {
        XWwwFormUrlencoded,
        JSON,
        POST
    }

    /**
     * Of these callbacks, only onCallAborted is invoked in this class; the others are left for
     * subclasses to call.
     */
    public interface GenericApiCallListener<ResponseObject> {
        void onCallAborted(String urlString, boolean cancelled, int statusCode, String message);

        void onCallNeedsToBeSentAgain(String urlString);

        void onCallFinished(String urlString, ResponseObject responseObject, int statusCode);
    }
}
