/*
 * Holds one event's parameters as a JSON object that is pre-filled at construction with the
 * creation time, both as epoch milliseconds and as a local formatted string. Callers add typed
 * key/value parameters or merge a JSON string in, then EventBulk reads getParams for
 * serialization. The creation timestamp is also read back to compute durations.
 */
package com.dorlebex.events;

import com.dorlebex.sdk.api.general.utils.SDKLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventData {
    private final String tag = EventData.class.getName();

    /**
     * Epoch milliseconds taken at construction; EventManager subtracts it from the current time to
     * get Duration.
     */
    private long timestamp;

    private JSONObject params = new JSONObject();

    /**
     * Used for deferred events: logEventStart stores the level here and logEventEnd reads it back
     * to filter the event.
     */
    private int logLevel;

    public EventData()
    {
        // The pattern yy-MM-dd HH:mm:ss uses the device's default zone and locale; LogTimeUTC is
        // the raw millisecond count as a string, not a formatted time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        timestamp = System.currentTimeMillis();
        String utcString = String.valueOf(timestamp);
        String localTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        try
        {
            params.put("LogTimeUTC",utcString);
            params.put("LogTimeLocal",localTime);
        }
        catch (Exception e) {
            SDKLogger.printErrorLog(tag,"Error when trying to add parameters to JsonObject: "+e.getMessage());
        }

    }

    public JSONObject getParams()
    {
        return params;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Merges the keys of a JSON object string into params and overwrites existing keys with the
     * same name. Null input is ignored. Text that is not a JSON object is logged and leaves params
     * unchanged. A key whose value cannot be put is logged and skipped, while the remaining keys
     * still merge.
     */
    public void addParamsFromJson(String jsonAsString)
    {
        if(jsonAsString!=null){

            try {
                if(params==null)
                    params = new JSONObject(jsonAsString);
                else
                {
                    JSONObject eventJsonObject = new JSONObject(jsonAsString);

                        Iterator<String> iter = eventJsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = eventJsonObject.get(key);
                                params.put(key,value);
                            } catch (Exception e) {
                                SDKLogger.printErrorLog(tag,"Error when trying to add iterate JsonObject: "+e.getMessage());
                            }
                        }
                }
            } catch (Exception e) {
                SDKLogger.printErrorLog(tag,"Error when trying to add jsonAsString to JsonObject: "+e.getMessage());

            }
        }
    }

    public void addIntParam(String key,int value)
    {
        try {
            params.put(key,value);
        } catch (Exception e) {
            SDKLogger.printErrorLog(tag,"Error when trying to add parameter to JsonObject: "+e.getMessage());

        }
    }

    public void addLongParam(String key,long value)
    {
        try {
            params.put(key,value);
        } catch (Exception e) {
            SDKLogger.printErrorLog(tag,"Error when trying to add parameter to JsonObject: "+e.getMessage());

        }
    }

    public void addStringParam(String key,String value)
    {
        // A null key or value is skipped without logging, so an absent ItemID just leaves that
        // field out of the payload.
        if(key!=null &&value!=null)
        {
            try {
                params.put(key,value);
            } catch (Exception e) {
                SDKLogger.printErrorLog(tag,"Error when trying to add parameter to JsonObject: "+e.getMessage());

            }
        }
    }


    public int getLogLevel() {
        return logLevel;
    }


    public long getTimestamp() {
        return timestamp;
    }



}
