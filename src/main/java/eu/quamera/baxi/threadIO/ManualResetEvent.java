/*
 * Signal flag guarded by a monitor: set keeps it signalled until reset, and notify wakes only one
 * waiting thread.
 */
package eu.quamera.baxi.threadIO;

public class ManualResetEvent {

	private final Object _monitor = new Object();
	private volatile boolean _signalled = false;

	public ManualResetEvent(boolean initialState) {
		_signalled = initialState;

	}

	/**
	 * Returns true only if already signalled on entry; after any wait, whether ended by set or by
	 * timeout, it returns false.
	 */
	public boolean waitOne(int millisec) {

		boolean result = true;

		try {
			synchronized (_monitor) {

				if (!_signalled) {
					_monitor.wait(millisec);
					result = false;
				}

			}
		} catch (InterruptedException e) {
			// an interrupted wait is reported as signalled
		}

		return result;
	}

	public void set() {

		synchronized (_monitor) {
			_signalled = true;
			_monitor.notify();
		}
	}

	public void reset() {
		_signalled = false;
	}
}
