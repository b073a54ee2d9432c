/*
 * Builds JSON log events for WebLogger. addLogArgs collects arguments in a static table. sendLog
 * writes the event name and timestamp, copies every collected argument, enqueues the JSON and then
 * empties the table.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameWebLog {
	private static Hashtable<String, String> mMapLogs = new Hashtable<String, String>();

	public static void addLogArgs(String key, String value) {
		mMapLogs.put(key, value);
	}

	public static void sendLog(String event) {
        try {
            JSONObject log = new JSONObject();
			log.put("event", event);
			log.put("time", WebLogger.getTimestamp());

            if (!mMapLogs.isEmpty()) {
                Iterator<Map.Entry<String, String>> it = mMapLogs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> kv = it.next();
					// Arguments are put after event and time, so an argument with either key
					// replaces that value.
					log.put(kv.getKey(), kv.getValue());
                }
            }

			WebLogger.getInstance().enqueueLog(log.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

		// This runs even when building the JSON failed, so pending arguments never carry into the
		// next event.
		mMapLogs.clear();
	}
}
