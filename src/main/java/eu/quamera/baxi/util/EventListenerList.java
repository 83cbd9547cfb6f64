package eu.quamera.baxi.util;

import java.util.EventListener;

/**
 * Listeners kept as class and listener pairs in one array, which is replaced on every change, so
 * a dispatcher can walk the array it got while listeners are added or removed.
 */
public class EventListenerList {

	/**
	 * Starts empty, never null, so a dispatcher can loop over it without a check.
	 */
	private Object[] listenerList = new Object[0];

	/**
	 * @return the pairs, class at even and listener at odd indexes
	 */
	public synchronized Object[] getListenerList() {
		return listenerList;
	}

	public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
		// A null listener is ignored. The same listener can be added twice and is then held twice.
		if (listener == null)
			return;
		Object[] list = new Object[listenerList.length + 2];
		System.arraycopy(listenerList, 0, list, 0, listenerList.length);
		list[listenerList.length] = type;
		list[listenerList.length + 1] = listener;
		listenerList = list;
	}

	/**
	 * Removes the last pair that holds this class and listener.
	 */
	public synchronized <T extends EventListener> void remove(Class<T> type, T listener) {
		// Searching from the end removes the most recently added duplicate pair. Both class and
		// listener are compared by identity, not equals.
		for (int i = listenerList.length - 2; i >= 0; i -= 2) {
			if (listenerList[i] == type && listenerList[i + 1] == listener) {
				Object[] list = new Object[listenerList.length - 2];
				System.arraycopy(listenerList, 0, list, 0, i);
				System.arraycopy(listenerList, i + 2, list, i, listenerList.length - i - 2);
				listenerList = list;
				return;
			}
		}
	}
}
