/*
 * Serializes a set of events together with one device-parameters object into the JSON string sent
 * to the server, and parses the server's JSON array reply into a success flag. Callers set the
 * device params and the event list, then call toString, which builds the payload on demand. The
 * payload is a JSON object with a "DeviceParams" object and an "Entries" array that holds one
 * {"EventParams": ...} object per event. The static response helpers read only the first element
 * of the reply array.
 */
package com.dorlebex.events;

import com.dorlebex.sdk.api.general.utils.SDKLogger;
import com.dorlebex.sdk.api.server_connect.ResponseStatus;
import com.dorlebex.sdk.api.server_connect.ResultData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBulk {

    private static final String                TAG                = "b";

    private ArrayList<EventData> events;

    private JSONObject deviceParams;


    /**
     * Returns null, not an empty payload, when the device params or events are unset or the list
     * is empty, and also when any JSON step throws, so callers must check for null before sending.
     * The method is synchronized on this bulk, but the two setters are not.
     */
    private synchronized String buildJsonPayload(){

        String json = null;
        if(deviceParams != null && events != null&&events.size()>0){
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("DeviceParams",deviceParams);



                    JSONArray jArray = new JSONArray();
                    // Each event's params are wrapped in their own object rather than added
                    // directly, so two events give two entries, e.g.
                    // Entries:[{EventParams:{...}},{EventParams:{...}}], even when their params
                    // are equal.
                    for (EventData event : events) {
                        JSONObject eventParamsObject = new JSONObject();
                        eventParamsObject.put("EventParams",event.getParams());
                        jArray.put(eventParamsObject);
                    }
                    jsonObject.put("Entries",jArray);

                json = jsonObject.toString();

            } catch (Exception e) {
                SDKLogger.printErrorLog(TAG,"Error when trying to create JSONObject from Bulk : "+e.getMessage());
            }

        }
        return json;
    }

    /**
     * Data is true only when the parsed error code (messageCode, or the errorMessage fallback)
     * equals the string "1000"; the success field is stored in the status but not used for this
     * flag. For null input, neither status nor data is set on the result.
     */
    public static ResultData<Boolean> isSuccessResponse(String jsonResult) {
        ResultData<Boolean> result = new ResultData<>();
        if (jsonResult != null) {
            ResponseStatus responseStatus = parseResponseStatus(jsonResult);
            result.setResponseStatus(responseStatus);
            result.setData(result.getResponseStatus().getErrorCode() != null && result.getResponseStatus().getErrorCode().equals(String.valueOf(1000)));
        }
        return result;
    }

    /**
     * Expects a JSON array and reads only element 0: success sets isSuccessful, and messageCode
     * takes precedence over errorMessage as the error code. Input that is not a JSON array, e.g. a
     * bare object, throws JSONException and yields a fresh empty ResponseStatus; an empty array
     * also yields an empty status.
     */
    protected static ResponseStatus parseResponseStatus(String jsonResult) {

        ResponseStatus errorReference = new ResponseStatus();
        if (jsonResult != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonResult);
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    if (jsonObject != null) {

                        // With org.json, isNull is also true for a missing key, so a reply without
                        // success leaves the flag at its default.
                        if(!jsonObject.isNull("success")){
                            errorReference.setIsSuccessful(jsonObject.getBoolean("success"));
                        }
                        if (jsonObject.has("messageCode")
                                && !jsonObject.isNull("messageCode")){
                            errorReference.setErrorCode(jsonObject.getString("messageCode"));
                        }else if(jsonObject.has("errorMessage")
                                && !jsonObject.isNull("errorMessage")){
                            errorReference.setErrorCode(jsonObject.getString("errorMessage"));
                        }

                    }
                }


            } catch (JSONException e) {
                ResponseStatus responseStatus = new ResponseStatus();
                SDKLogger.printErrorLog("Error parsing response status: " + e.getMessage());
                return responseStatus;
            }
        }

        return errorReference;
    }

    public void setEvents(ArrayList<EventData> events) {
        this.events = events;
    }

    public void setDeviceParams(JSONObject deviceParams) {
        this.deviceParams = deviceParams;
    }


    @Override
    public String toString() {
        return buildJsonPayload();
    }
}
