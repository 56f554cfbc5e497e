/*
 * Static generic helpers that filter, map, index, merge and reorder collections, plus small
 * callback interfaces they take in place of lambdas. Filtering and mapping build new lists and
 * leave the source alone, while moveElement, addIntersection, concatLists and forEachReferent
 * change the collection passed in.
 */
package launcherutil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
	public interface KeyExtractor<K,V> {
		K keyOf(V value);
	}

	public interface Consumer2<T> {
		void accept(T value);
	}

	public interface Mapper<T,K> {
		K apply(T arg);
	}

	public interface Predicate<T> extends Mapper<T,Boolean> {}


	public CollectionUtils() {}

	public static <T> boolean retainAll(Collection<T> collection1, Collection<T> collection2)
	{ return collection1.retainAll(collection2); }

	public static <T> void moveElement(List<T> list, int srcIndex, int dstIndex) {
		// Rotating the span between the two indices shifts the others by one: moving index 1 to 3
		// in [a,b,c,d] rotates [b,c,d] left, giving [a,c,d,b].
		if (srcIndex <= dstIndex)
			Collections.rotate(list.subList(srcIndex, dstIndex + 1), -1);
		else
			Collections.rotate(list.subList(dstIndex, srcIndex + 1), 1);
	}

	public static <T, K extends WeakReference<T>> void forEachReferent(Collection<K> members, Consumer2<T> action) {
		for (Iterator<K> iter = members.iterator(); iter.hasNext(); ) {
			K w = iter.next();
			// Cleared references are removed through the iterator, so members must support
			// removal.
			if (w.get() == null) {
				iter.remove();
			} else {
				action.accept(w.get());
			}
		}
	}


	public static <T,K> Map<K,T> indexBy(Collection<T> collection, KeyExtractor<K,T> keyExtractor) {
		Map<K,T> indexedMap = new HashMap<K,T>();
		// On duplicate keys the later element replaces the earlier one.
		for (T each : collection) { indexedMap.put(keyExtractor.keyOf(each), each); }
		return indexedMap;
	}

	public static <T> List<T> removeMatching(List<T> source, Predicate<T> predicate) {
		List<T> results = new ArrayList<T>();
		for (T each : source) { if (!predicate.apply(each)) results.add(each); }
		return results;
	}

	public static <T,K> List<K> mapAll(List<T> source, Mapper<T,K> mapper) {
		List<K> results = new ArrayList<K>();
		for (T each : source) { results.add(mapper.apply(each)); }
		return results;
	}


	public static <T> boolean addIntersection(Collection<T> target, Collection<T> collection) {

		// Adds each element of collection that target lacks, checked against target as it was
		// before anything is added: target [a] with [a,b,b] gains b twice.
		return target.addAll(excludeMatching(collection,new Predicate<T>(){
			@Override
			public Boolean apply(T o) {
				return target.contains(o);
			}
		}));
	}

	public static <T> Collection<T> excludeMatching(Collection<T> source, Predicate<T> predicate) {
		Collection<T> results = new ArrayList<T>();
		for (T each : source) { if (!predicate.apply(each)) results.add(each); }
		return results;
	}

	public static <T> List<T> concatLists(
			Collection<? extends List> sourceLists,
			List<T> destList)
	{
		for (List<T> each : sourceLists) {
			for (T e : each) { destList.add(e); }
		}
		return destList;
	}
}
