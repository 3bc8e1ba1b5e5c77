/*
 * Builds a compact HS256 JSON Web Token from string claims. The fixed header and the claims are
 * each turned into JSON, then UTF-8 bytes, then base64url text, and joined by a dot. An
 * HMAC-SHA256 over that "header.payload" text, encoded the same way, becomes the third
 * dot-separated part.
 */
package app.util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs claims into a compact JSON Web Token (HS256).
 */
public final class JwtHelper {
    private JwtHelper() {
    }

    /** The claims as a token signed with the given secret (HMAC-SHA256). */
    public static String sign(Map<String, String> claims, String secret) {
        try {
            String header = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString()
                    .getBytes(StandardCharsets.UTF_8));
            String payload = encode(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8));
            String content = header + "." + payload;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return content + "." + encode(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure, such as a missing HmacSHA256 provider or a JSON error, surfaces as an
            // unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException("JWT signing failed", e);
        }
    }

    private static String encode(byte[] bytes) {
        // URL_SAFE swaps + and / for - and _, NO_PADDING drops the trailing =, and NO_WRAP keeps
        // each part on one line, as the compact token form needs.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
