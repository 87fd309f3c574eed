/*
 * Stand-in for sun.misc.BASE64Encoder, the JDK 8 class that JDK 9 removed. Compiled into the
 * module jdk.unsupported with --patch-module (see pom.xml and README.md).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

	/** Base64 broken into lines of 76 characters, as the JDK 8 class gave it. */
	public String encode(byte[] bytes) {
		return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(bytes);
	}
}
