/*
 * Counts how many times each element is offered and hands out the most requested one first,
 * breaking ties with a comparator that defaults to natural order. Repeated offers of an equal
 * element merge into one entry, and polling removes that entry together with its count.
 */
package com.belvodex.istf.sync.queue;

import com.belvodex.istf.sync.RequestQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DemandQueue<E extends Comparable<E>> implements RequestQueue<E> {
	
	private final ConcurrentHashMap<E, Integer> map = new ConcurrentHashMap<>();
	private final Comparator<? super Map.Entry<E, Integer>> comparator;
	
	public DemandQueue() {
		this(Comparator.naturalOrder());
	}
	
	public DemandQueue(Comparator<? super E> tieBreaker) {
		// Most requested first, ties resolved by the tie breaker
		comparator = Comparator.comparingInt(Map.Entry<E, Integer>::getValue).reversed()
				.thenComparing(Map.Entry::getKey, tieBreaker);
	}

	@Override
	public void offer(E e) {
		// ConcurrentHashMap.compute is atomic per key, so concurrent offers of the same element
		// each add one to its count.
		map.compute(e, (k, v) -> (v == null) ? 1 : v + 1);		
	}

	@Override
	public E poll() {
		// The count comparison is reversed, so min picks the highest count: counts {A:3, B:5} give
		// B, and a 5-5 tie is settled by the tie breaker.
		return map.entrySet().stream().min(comparator).map(e -> {
			E key = e.getKey();
			map.remove(key);
			return key;
		}).orElse(null);
	}

	@Override
	public String toString() {
		return map.entrySet().stream().sorted(comparator).map(Map.Entry::getKey).collect(Collectors.toList()).toString();
	}
	
	@Override
	public List<E> get() {
		// Keys come in map iteration order, not poll order; toString shows poll order.
		return new ArrayList<>(map.keySet());
	}

}
