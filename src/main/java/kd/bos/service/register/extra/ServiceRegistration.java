package kd.bos.service.register.extra;

import java.net.URI;
import java.util.Map;

/**
 * What an extra registry needs to know of the instance it registers.
 */
public interface ServiceRegistration {

	/**
	 * Null lets the registry assign the instance id.
	 */
	default String getInstanceId() {
		return null;
	}

	String getServiceId();

	String getHost();

	int getPort();

	boolean isSecure();

	URI getUri();

	Map<String, String> getMetadata();

	default String getScheme() {
		// Follows isSecure alone: a secure instance reports "https", any other "http".
		return isSecure() ? "https" : "http";
	}
}
