package kd.bos.service.register.extra;

/**
 * A registry beside the main one that an app's registration is published to.
 */
public interface ExtraServiceRegistry<R> {

	/**
	 * AbstractExtraAutoServiceRegistration passes setStatus, getStatus and deregister only a
	 * registration it has registered.
	 */
	void register(R registration);

	void deregister(R registration);

	/**
	 * Releases the registry's client.
	 */
	void close();

	/**
	 * Sets the registered instance's status, "UP" or "DOWN".
	 */
	void setStatus(R registration, String status);

	/**
	 * The registered instance's status, or null when it is not found.
	 */
	Object getStatus(R registration);
}
