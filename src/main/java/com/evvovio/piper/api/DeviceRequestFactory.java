/*
 * Builds DeviceApiRequest objects for the device endpoints. Each public method picks a path and,
 * where needed, sets the HTTP method, a JSON body, a query string or a longer read timeout, then
 * returns the request; nothing here calls execute. Most requests are built with the
 * AppSessionManager given to the constructor; the exposure and night-vision requests use a port
 * instead. Methods without a Callbacks parameter build requests without callbacks, which the
 * caller wires later. When building a JSON body throws, the exception is printed and the request
 * is still returned.
 */
package com.evvovio.piper.api;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.Rule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRequestFactory {
    /**
     * Used only for the debug lines in postNodes and startNodeAdd.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeviceRequestFactory.class);
    /**
     * Passed to every request except the port-based ones.
     */
    private final AppSessionManager client;

    private DeviceApiRequest newRequest(String requestPath, DeviceApiRequest.Callbacks callbacks){
        return new DeviceApiRequest(client, requestPath, callbacks);
    }

    private DeviceApiRequest newRequest(String requestPath){
        return new DeviceApiRequest(client, requestPath);
    }

    /**
     * Unlike the other overloads, this one passes a port instead of the session client
     * to the request constructor.
     */
    private DeviceApiRequest newRequest(int port, String requestPath, DeviceApiRequest.Callbacks callbacks){
        return new DeviceApiRequest(port, requestPath, callbacks);
    }

    private DeviceApiRequest newRequest(String requestPath, String query){
        return new DeviceApiRequest(client, requestPath, query);
    }

    public DeviceRequestFactory(AppSessionManager client){
        this.client = client;
    }

    public DeviceApiRequest getStatus(){
        // A single query asks for rules, nodes and settings together with the status.
        return newRequest("/status", "rules=true&nodes=true&settings=true");
    }

    public DeviceApiRequest getSettings(){
        return newRequest("/settings");
    }

    /**
     * No body is set here; only the path and PUT are configured.
     */
    public DeviceApiRequest setSettings(DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest("/settings", callbacks);
        request.setMethod(JSONRequest.HttpMethod.PUT);
        return request;
    }

    public DeviceApiRequest getRules(){
        return newRequest("/rules");
    }

    public DeviceApiRequest setRules(Rule rule, DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest("/rules", callbacks);

        JSONObject body = new JSONObject();

        try {
            // The rule JSON is wrapped under a "data" key. If toJson throws, the PUT goes out with
            // an empty body object.
            body.put("data", rule.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setBody(body).setMethod(JSONRequest.HttpMethod.PUT);

        return request;
    }

    public DeviceApiRequest setMode(PiperConstants.Modes mode, DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest("/mode", callbacks);

        JSONObject body = new JSONObject();

        try {
            // Sends the enum's ordinal, so the value depends on the declaration order of
            // PiperConstants.Modes; for example, the third constant sends 2, and reordering the
            // constants changes what the device receives.
            body.put("mode", mode.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setBody(body).setMethod(JSONRequest.HttpMethod.POST);

        return request;
    }

    public DeviceApiRequest getNodes(){
        return newRequest("/nodes");
    }

    public DeviceApiRequest postNodes(Device node, DeviceApiRequest.Callbacks callbacks){
        logger.debug("creating postNodes request");
        DeviceApiRequest request = newRequest("/nodes/update", callbacks);

        try {
            // The node JSON is the whole body, without a wrapper. If toJson throws, no body is
            // set, but the method is still POST.
            request.setBody(node.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setMethod(JSONRequest.HttpMethod.POST);

        return request;
    }

    public DeviceApiRequest startNodeAdd(DeviceApiRequest.Callbacks callbacks){
        logger.debug("creating getNodeAddStart request");
        DeviceApiRequest request = newRequest("/nodes/add/start", callbacks);
        // 90000 ms read timeout, the same as for remove and replace start; learn start uses 40000.
        request.setReadTimeout(90000);
        return request;
    }

    public DeviceApiRequest cancelNodeAdd(DeviceApiRequest.Callbacks callbacks){
        return newRequest("/nodes/add/cancel", callbacks);
    }

    public DeviceApiRequest startNodeRemove(DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest("/nodes/remove/start", callbacks);
        request.setReadTimeout(90000);
        return request;
    }

    public DeviceApiRequest cancelNodeReplace(DeviceApiRequest.Callbacks callbacks){
        return newRequest("/nodes/replace/cancel", callbacks);
    }

    public DeviceApiRequest startNodeReplace(int nodeId, DeviceApiRequest.Callbacks callbacks){
        // Locale.US keeps the %d digits ASCII whatever the device locale; node id 7 gives
        // "/nodes/replace/start/7".
        DeviceApiRequest request = newRequest(String.format(Locale.US, "/nodes/replace/start/%d", nodeId), callbacks);
        request.setReadTimeout(90000);
        return request;
    }

    public DeviceApiRequest cancelNodeRemove(DeviceApiRequest.Callbacks callbacks){
        return newRequest("/nodes/remove/cancel", callbacks);
    }

    public DeviceApiRequest setNodeSwitch(Device node, boolean value, DeviceApiRequest.Callbacks callbacks){
        // The state and node id go into the path: true with node id 5 gives "/nodes/set/ON/5".
        // Afterwards setRequestPath is given the shorter "/nodes/set". No HTTP method is set here.
        DeviceApiRequest request = newRequest(String.format(Locale.US, "/nodes/set/%s/%d",
                (value) ? "ON" : "OFF", node.getZwaveNodeId()), callbacks);

        request.setRequestPath("/nodes/set");
        return request;
    }

    /**
     * For value 40 and node id 5, this builds path "/nodes/set/5" with body
     * {"value":"40","method":"default"}; the value is sent as a string, not a number.
     */
    public DeviceApiRequest setNodeValue(Device node, int value, DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest(String.format(Locale.US, "/nodes/set/%d", node.getZwaveNodeId()), callbacks);

        request.setRequestPath("/nodes/set");
        request.setMethod(JSONRequest.HttpMethod.POST);


        Map<String, String> body = new HashMap<String, String>();
        body.put("value", String.valueOf(value));
        body.put("method", "default");

        request.setBody(new JSONObject(body));

        return request;

    }
     public DeviceApiRequest forceRemoveNode(Device node, DeviceApiRequest.Callbacks callbacks){
        // Placeholder substitution gives the same shape as a format call; node id 12 gives
        // "/nodes/remove/force/12".
        DeviceApiRequest request = newRequest("/nodes/remove/force/{zwavenodeid}".replace("{zwavenodeid}", String.valueOf(node.getZwaveNodeId())), callbacks);
        request.setRequestPath("/nodes/remove/force");

        return request;
    }

    public DeviceApiRequest getWifiCredentials(DeviceApiRequest.Callbacks callbacks){
        return newRequest("/wifi/credentials", callbacks);
    }

    public DeviceApiRequest setExposure(int port, int exposure, DeviceApiRequest.Callbacks callbacks){
        // The first argument goes to the port constructor, not to the path or the body.
        DeviceApiRequest request = newRequest(port,"/settings/exposure", callbacks);

        JSONObject body = new JSONObject();

        try {
            body.put("exposure", exposure);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setBody(body).setMethod(JSONRequest.HttpMethod.PUT);

        return request;

    }
    public DeviceApiRequest setNightVision(int port, int nightVision, DeviceApiRequest.Callbacks callbacks){
        // Built like setExposure: a port-based PUT with body {"night_vision": nightVision}.
        DeviceApiRequest request = newRequest(port,"/settings/night_vision", callbacks);

        JSONObject body = new JSONObject();

        try {
            body.put("night_vision", nightVision);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setBody(body).setMethod(JSONRequest.HttpMethod.PUT);

        return request;

    }

    public DeviceApiRequest startZwaveLearn(DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest("/zwave/learn/start", callbacks);
        request.setMethod(JSONRequest.HttpMethod.POST);
        // 40000 ms read timeout, shorter than the 90000 ms used for the node start requests.
        request.setReadTimeout(40000);
        return request;
    }

    public DeviceApiRequest resetZwave   (DeviceApiRequest.Callbacks callbacks){
     DeviceApiRequest request = newRequest("/zwave/reset", callbacks);
     request.setMethod(JSONRequest.HttpMethod.POST);
     return request;
 }

    public DeviceApiRequest startZwaveRelearn  (DeviceApiRequest.Callbacks callbacks){
     DeviceApiRequest request = newRequest("/zwave/relearn/start", callbacks);
     request.setMethod(JSONRequest.HttpMethod.POST);
     return request;
 }
    public DeviceApiRequest getZwaveRelearnStatus (DeviceApiRequest.Callbacks callbacks){
     DeviceApiRequest request = newRequest("/zwave/relearn/status", callbacks);
     // GET is set explicitly here, although other read requests leave the method at its default.
     request.setMethod(JSONRequest.HttpMethod.GET);
     return request;
 }


    public DeviceApiRequest getNode(int nodeId){
        // Built without callbacks; a wrapper such as DeviceRequestBase attaches them in
        // setFinishedListener.
        return newRequest("/nodes/get/{nodeid}".replace("{nodeid}", String.valueOf(nodeId)));
    }

    public DeviceApiRequest setNodeBasicState   (int nodeId, boolean value, DeviceApiRequest.Callbacks callbacks){
        DeviceApiRequest request = newRequest(String.format(Locale.US, "/nodes/set/%d", nodeId), callbacks);

        request.setRequestPath("/nodes/set");
        request.setMethod(JSONRequest.HttpMethod.POST);
        Map<String, String> body = new HashMap<String, String>();
        // true sends "255" and false sends "0", both as strings. The method is "basic_set" rather
        // than setNodeValue's "default".
        body.put("value", (value == true) ? "255": "0");
        body.put("method", "basic_set");

        request.setBody(new JSONObject(body));

        return request;
    }

}
