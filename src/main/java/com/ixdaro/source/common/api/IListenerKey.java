package com.ixdaro.source.common.api;

/** Key of a registered listener. */
public interface IListenerKey {

	/** Unregisters the listener. */
	void cancel();
}
