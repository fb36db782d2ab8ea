/*
 * Stand-in for the maker's ibase common library, which is not served: only the Base64 decoding
 * that the notification center calls.
 */
package ibase.common.v2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ServiceUtil {

	public static String decodeFromBase64(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
