/*
 * Wraps one LocalDateTime as an immutable, serializable value whose equals, hashCode and compareTo
 * all delegate to that timestamp through ObjectUtils, so two instances holding the same time act
 * as the same key and sort together.
 */
package com.belvodex.istf.exec.commons.timeshift;

import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Comparator;

public class Timeshift implements Comparable<Timeshift>, Serializable {
	private static final long serialVersionUID = 3274786619286071903L;
	public static final Comparator<Timeshift> TIMESHIFT_COMPARATOR = ObjectUtils.getStandardComparator();
	private final LocalDateTime timestamp;

	public Timeshift(LocalDateTime timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Checks a raw time against the stored one through DateUtils.equal, without building a second
	 * Timeshift to compare.
	 */
	public boolean isTimestampConvenient(LocalDateTime timestamp) {
		return DateUtils.equal(this.timestamp, timestamp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Timeshift other = (Timeshift) obj;
		return ObjectUtils.equal(timestamp, other.timestamp);
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(timestamp);
	}

	@Override
	public int compareTo(Timeshift other) {
		return ObjectUtils.compare(timestamp, other.timestamp);
	}

	@Override
	public String toString() {
		return "Timeshift{" +
				"timestamp=" + timestamp +
				'}';
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}
}
