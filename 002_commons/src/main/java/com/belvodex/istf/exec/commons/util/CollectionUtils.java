/*
 * Map and stream helpers: the getOrCreate pair puts a value in a map on first use, which
 * appendToMapSubCollection uses to build multimaps. The getOrThrow pair returns a present value or
 * throws a caller-built exception. The remaining factories build Collectors that gather entry keys
 * into a supplied collection or rebuild entries into a supplied map.
 */
package com.belvodex.istf.exec.commons.util;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class CollectionUtils {

	/**
	 * Returns the add result, so for a Set holding "a", adding "a" again yields false; an absent
	 * key still gets its new empty collection.
	 */
	public static <K, V, C extends Collection<V>> boolean appendToMapSubCollection(final Map<K, C> map, final K key, final V value, final Supplier<C> subCollectionSupplier) {
		C collection = getOrCreateIfValueIsAbsent(map, key, subCollectionSupplier);
		return collection.add(value);
	}

	public static <K, V, C extends Collection<V>> boolean appendToMapSubCollection(final Map<K, C> map, final K key, final V value, final Supplier<C> subCollectionSupplier,
																				   final BiConsumer<K, C> consumerIfValueIsAdded, final BiConsumer<K, C> consumerIfValueIsNotAdded) {
		C collection = getOrCreateIfValueIsAbsent(map, key, subCollectionSupplier, consumerIfValueIsAdded, consumerIfValueIsNotAdded);
		return collection.add(value);
	}

	/**
	 * Uses containsKey rather than a null check, so a key already mapped to null returns null and
	 * the supplier is not called.
	 */
	public static <K, V> V getOrCreateIfValueIsAbsent(final Map<K, V> map, final K key, final Supplier<V> valueSupplier) {
		V value;
		if (map.containsKey(key)) {
			value = map.get(key);
		} else {
			value = valueSupplier.get();
			map.put(key, value);
		}
		return value;
	}

	/**
	 * Exactly one of the two callbacks runs per call, after the map already holds the value;
	 * either may be null to skip it.
	 */
	public static <K, V> V getOrCreateIfValueIsAbsent(final Map<K, V> map, final K key, final Supplier<V> valueSupplier,
													  final BiConsumer<K, V> consumerIfValueIsAdded, final BiConsumer<K, V> consumerIfValueIsNotAdded) {
		V value;
		if (map.containsKey(key)) {
			value = map.get(key);
			if (consumerIfValueIsNotAdded != null) {
				consumerIfValueIsNotAdded.accept(key, value);
			}
		} else {
			value = valueSupplier.get();
			map.put(key, value);
			if (consumerIfValueIsAdded != null) {
				consumerIfValueIsAdded.accept(key, value);
			}
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public static <K, V, E extends Exception> V getOrThrowIfValueIsAbsent(final Map<K, V> map, final K key, final Supplier<E> exceptionSupplier) throws E {
		// A null key always throws, even when the map holds a null key.
		if (key != null && map.containsKey(key)) {
			return map.get(key);
		}
		throw exceptionSupplier.get();
	}

	@SuppressWarnings("unchecked")
	public static <K, V, E extends Exception> V getOrThrowIfValueIsAbsent(final Map<K, V> map, final K key, final Function<K, E> exceptionSupplier) throws E {
		if (key != null && map.containsKey(key)) {
			return map.get(key);
		}
		throw exceptionSupplier.apply(key);
	}

	public static <K, V, C extends Collection<K>> BiConsumer<C, Entry<K, V>> getMapEntryToKeysCollectionAccumulator() {
		return (collection, entry) -> collection.add(entry.getKey());
	}

	public static <T, C extends Collection<T>> BinaryOperator<C> getCollectionCombiner() {
		return (collection, otherCollection) -> {
			collection.addAll(otherCollection);
			return collection;
		};
	}

	/**
	 * UNORDERED lets a parallel stream fill the collection in any order; the combiner appends the
	 * second partial collection into the first.
	 */
	public static <K, V, C extends Collection<K>> Collector<Entry<K, V>, ?, C> getMapEntryToKeysCollectionCollector(Supplier<C> collectionSupplier) {
		return Collector.of(
				collectionSupplier,
				getMapEntryToKeysCollectionAccumulator(),
				CollectionUtils.<K, C>getCollectionCombiner(),
				Collector.Characteristics.UNORDERED
		);
	}

	public static <K, V, M extends Map<K, V>> Collector<Entry<K, V>, ?, M> getMapEntryToMapCollector(Supplier<M> mapSupplier) {
		// On a duplicate key the first value is kept; a null value makes the collector throw
		// NullPointerException.
		return Collectors.toMap(
				Entry::getKey,
				Entry::getValue,
				(val1, val2) -> val1,
				mapSupplier
		);
	}
}
