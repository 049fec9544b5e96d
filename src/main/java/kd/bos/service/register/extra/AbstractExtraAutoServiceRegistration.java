package kd.bos.service.register.extra;

/**
 * Life cycle of one extra registration: start registers the app's registration in the extra
 * registry when the subclass is enabled; stop deregisters it and closes the registry.
 */
public abstract class AbstractExtraAutoServiceRegistration<R> {

	private ExtraServiceRegistry<R> registry;

	private R registration;

	protected abstract ExtraServiceRegistry<R> getMultiServiceRegistry();

	protected abstract R getMultiRegistration(String appName);

	protected abstract boolean isEnabled();

	/**
	 * Returns whether the app was registered; a disabled registration does nothing.
	 */
	public boolean start(String appName) {
		if (!isEnabled()) {
			return false;
		}
		ExtraServiceRegistry<R> extraRegistry = getMultiServiceRegistry();
		R extraRegistration = getMultiRegistration(appName);
		// The fields are set only after register returns, so a failed register leaves setStatus,
		// getStatus and stop doing nothing.
		extraRegistry.register(extraRegistration);
		registry = extraRegistry;
		registration = extraRegistration;
		return true;
	}

	public void setStatus(String status) {
		if (registry != null) {
			registry.setStatus(registration, status);
		}
	}

	public Object getStatus() {
		return registry == null ? null : registry.getStatus(registration);
	}

	public void stop() {
		if (registry == null) {
			return;
		}
		// Deregister runs before close releases the client; clearing the fields makes a second
		// stop do nothing.
		registry.deregister(registration);
		registry.close();
		registry = null;
		registration = null;
	}
}
