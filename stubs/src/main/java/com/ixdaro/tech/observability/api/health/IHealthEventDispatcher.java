/* Stand-in for the core library's health event dispatcher: the real interface is not in this project. */
package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers each health event to the registered handlers. */
public interface IHealthEventDispatcher {

	/** The dispatcher of the application. */
	IHealthEventDispatcher INSTANCE = new IHealthEventDispatcher() {

		private final List<IHealthEventHandler> handlers = new CopyOnWriteArrayList<>();

		@Override
		public void addEventHandler(final IHealthEventHandler handler) {
			handlers.add(handler);
		}

		@Override
		public void removeEventHandler(final IHealthEventHandler handler) {
			if (!handlers.remove(handler)) {
				throw new IxdaRoRuntimeException("Unknown health event handler " + handler);
			}
		}

		@Override
		public void dispatch(final IHealthEvent event) {
			for (final IHealthEventHandler handler : handlers) {
				if (!(handler instanceof ILoggingHealthEventHandler logging) || logging.getTagAcceptor().accept(event)) {
					event.accept(handler);
				}
			}
		}
	};

	/** Sends an event to the handlers of the {@link #INSTANCE application dispatcher}. */
	static void onEvent(final IHealthEvent event) {
		INSTANCE.dispatch(event);
	}

	void addEventHandler(IHealthEventHandler handler);

	/** @throws IxdaRoRuntimeException if the handler is not registered */
	void removeEventHandler(IHealthEventHandler handler);

	void dispatch(IHealthEvent event);
}
