/*
 * Request queue backed by a concurrent skip-list set, sorted by natural order or by a given
 * comparator. Elements that compare equal are stored once, and poll takes the smallest.
 */
package com.belvodex.istf.sync.queue;

import com.belvodex.istf.sync.RequestQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

public class SortedQueue<E> implements RequestQueue<E> {
	
	private final ConcurrentSkipListSet<E> set;
	
	public SortedQueue() {
		set = new ConcurrentSkipListSet<>();
	}
	
	public SortedQueue(Comparator<? super E> comparator) {
		set = new ConcurrentSkipListSet<>(comparator);
	}

	@Override
	public void offer(E e) {
		set.add(e);
	}

	@Override
	public E poll() {
		// pollFirst removes and returns the smallest element, or null when the set is empty.
		return set.pollFirst();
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
