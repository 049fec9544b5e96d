package kd.bos.service.register.extra;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Starts the extra registrations found on the class path (META-INF/services entries of
 * AbstractExtraAutoServiceRegistration) for an app, and stops the ones it started.
 */
public class ExtraRegisterStartService {

	private final List<AbstractExtraAutoServiceRegistration<?>> started = new ArrayList<>();

	public void start(String appName) {
		// ServiceLoader makes a new instance of each listed class on every start; only those whose
		// start returns true are kept for stop.
		for (AbstractExtraAutoServiceRegistration<?> registration : ServiceLoader
				.load(AbstractExtraAutoServiceRegistration.class)) {
			if (registration.start(appName)) {
				started.add(registration);
			}
		}
	}

	/**
	 * The registrations that start registered.
	 */
	public List<AbstractExtraAutoServiceRegistration<?>> getStartedRegistrations() {
		// The live list, not a copy; stop empties it.
		return started;
	}

	public void stop() {
		for (AbstractExtraAutoServiceRegistration<?> registration : started) {
			registration.stop();
		}
		started.clear();
	}
}
