/*
 * A process-wide publish/subscribe hub: listeners register for an event class and an optional key,
 * and post or postEvent hands an event to every listener filed under the event's exact runtime
 * class whose key is empty or equals the given key. Listeners are stored as weak references under
 * class then key, while registered holds each one strongly and marks it active. unregister only
 * clears that mark, and dispatch prunes the stale reference on the next matching post. All
 * bookkeeping runs under the instance lock.
 */
package launcherutil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventBus {
	public interface Listener<T> {
		void onEvent(T event);
	}
	
	
	private static EventBus instance = new EventBus();
	
	/**
	 * Strong set of active listeners; a listener stays reachable here until it is unregistered or
	 * throws.
	 */
	private HashMap<Listener<?>, Integer> registered;
	private Map<Class, Map<String, List<WeakReference<Listener<?>>>>> listenersByClass;
	
	
	/** Event delivered to the listeners registered for its {@code key}. */
	public static class Event {
		public final String key;

		public Event(String key) {
			this.key = key;
		}
	}
	
	
	private EventBus() {
		registered = new HashMap<Listener<?>, Integer>();
		listenersByClass = new HashMap<Class, Map<String, List<WeakReference<Listener<?>>>>>();
	}
	
	public static <T> void unregister(Listener<T> listener) {
		getInstance().removeListener(listener);
	}
	
	public static <T> void post(T event, String key) {
		// Matches on the exact runtime class, so listeners registered for a superclass or
		// interface receive nothing.
		getInstance().dispatch(event, (Class<T>) event.getClass(), key);
	}
	
	private synchronized <T> void dispatch(T event, Class<T> type, String key) {
		Map<String, List<WeakReference<Listener<?>>>> key2listeners = listenersByClass.get(type);
		if (null == key2listeners) return;
		for (Iterator<Map.Entry<String,List<WeakReference<Listener<?>>>>> entries = new ArrayList<Map.Entry<String,List<WeakReference<Listener<?>>>>>(key2listeners.entrySet()).iterator(); entries.hasNext(); ) {
			Map.Entry<String,List<WeakReference<Listener<?>>>> entry = entries.next();
			List<WeakReference<Listener<?>>> listeners = entry.getValue();
			String k = entry.getKey();
			// Listeners under the empty key receive every event of the type; a null posting key
			// reaches only them.
			if (k.equals("")
					|| (k.equals(key) && null != listeners))
			{
				for (Iterator<WeakReference<Listener<?>>> refs = new ArrayList<WeakReference<Listener<?>>>(listeners).iterator(); refs.hasNext(); ) {
					WeakReference<Listener<?>> ref = refs.next();
					Listener<T> listener;
					try {
						listener = (Listener<T>) ref.get();
					}
					catch (ClassCastException e) {
						throw new RuntimeException("bad cast in Observable " + e);
					}
					if (null == listener || !registered.containsKey(listener)) {
						// collected or unregistered listeners are dropped
						listeners.remove(ref);
					}
					else {
						// onEvent runs while the bus lock is held. Iteration runs over copies, so
						// registering for the same type from inside it is picked up on the next post.
						deliver(listener, event);
					}
				}
				if (listeners.isEmpty() && key2listeners.get(k) == listeners) {
					key2listeners.remove(k);
				}
			}
		}
	}
	
	private synchronized <T> void deliver(Listener<T> listener, T event) {
		try {
			listener.onEvent(event);
		} catch (Throwable e) {
			GdLogger.logErrorWithException(this, "LAUNCHER_LIB", "", e);
			// A listener that throws is unregistered, and its reference is pruned on the next
			// matching dispatch.
			registered.remove(listener);
		}
	}
	
	
	private synchronized <T> void addListener(Listener<T> listener, Class<T> type, String key) {
		registered.put(listener, 1);
		
		Map<String, List<WeakReference<Listener<?>>>> key2listeners = listenersByClass.get(type);
		if (null == key2listeners) {
			key2listeners = new HashMap<String, List<WeakReference<Listener<?>>>>();
			listenersByClass.put(type, key2listeners);
		}
		
		List<WeakReference<Listener<?>>> listeners = key2listeners.get(key);
		if (null == listeners) {
			listeners = new ArrayList<WeakReference<Listener<?>>>();
			key2listeners.put(key, listeners);
		}
		
		// Registering the same listener again adds a second reference, so it then receives each
		// event twice.
		listeners.add(new WeakReference(listener));
	}
	
	private synchronized <T> void removeListener(Listener<T> listener) {
		registered.remove(listener);
	}
	
	
	public static <T> void register(Listener<T> listener, Class<T> type, String key) {
		// A null key becomes the empty key, which receives all events of the type.
		getInstance().addListener(listener, type, null != key ? key : "");
	}
	
	public static void postEvent(Event event) {
		getInstance().dispatch(event, Event.class, event.key);
	}

	private static EventBus getInstance() {
		return instance;
	}
}
