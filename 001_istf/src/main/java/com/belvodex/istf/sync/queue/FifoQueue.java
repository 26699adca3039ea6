package com.belvodex.istf.sync.queue;

import com.belvodex.istf.sync.RequestQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A duplicate-free queue that hands out elements in the order they were first offered.
 */
public class FifoQueue<E> implements RequestQueue<E> {
	
	private final Set<E> set = Collections.synchronizedSet(new LinkedHashSet<>());

	@Override
	public void offer(E e) {
		// Offering an element that is already queued keeps its original position.
		set.add(e);
	}

	@Override
	public E poll() {
		E ret;
		// Iteration over a synchronized set is not locked by the wrapper, so it holds the set's
		// own lock to keep other callers out between peek and remove.
		synchronized (set) {
			Iterator<E> i = set.iterator();
			if (i.hasNext()) {
				ret = i.next();
				i.remove();
			} else {
				ret = null;
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return set.toString();
	}
	
	@Override
	public List<E> get() {
		return new ArrayList<>(set);
	}

}
