// Stand-in for the Piper cloud: signs and checks the JSON Web Tokens its token endpoint hands out.
package com.evvovio.piper.host.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * HS256 tokens whose payload is {"account":{"uuid"},"key","type":"access"|"refresh","jti","iat","exp"}: the
 * app reads account.uuid (JwtParser); the cloud checks the signature, the type, the expiry and the key.
 */
final class Jwt {
    private static final byte[] KEY = "piper-cloud-stand-in".getBytes(StandardCharsets.UTF_8);
    private static final String HEADER = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    private Jwt() {
    }

    static String issue(JSONObject account, String type, long id, long lifetimeSeconds) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject()
                .put("account", new JSONObject().put("uuid", account.optString("uuid")))
                .put("key", credentialsKey(account)).put("type", type).put("jti", id).put("iat", now).put("exp", now + lifetimeSeconds);
        String unsigned = HEADER + "." + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + sign(unsigned);
    }

    /**
     * The payload of a token this cloud signed, of the given type and not expired; else null.
     */
    static JSONObject verify(String token, String type) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                    parts[2].getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            boolean valid = type.equals(payload.optString("type")) && payload.optLong("exp") > System.currentTimeMillis() / 1000;
            return valid ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Ties a token to the account's API credentials: new credentials revoke the old tokens. */
    static String credentialsKey(JSONObject account) {
        return Integer.toHexString((account.optString("api_id") + ":" + account.optString("api_token")).hashCode());
    }

    private static String sign(String unsigned) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return encode(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
