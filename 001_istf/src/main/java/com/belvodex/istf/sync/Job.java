/*
 * Wraps a named action that returns true or false, together with a priority, and runs it with any
 * exception turned into a false result. When the class loads, it reads an optional
 * job-priorities.yaml from the system class path into a name-to-priority map. The two-argument
 * create looks up that map and falls back to the lowest priority. Jobs are equal when their names
 * are equal, and they sort by ascending priority and then by name.
 */
package com.belvodex.istf.sync;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

public class Job implements Comparable<Job> {
	private static final Logger logger = LoggerFactory.getLogger(Job.class);

	private final String name;
	private final Supplier<Boolean> action;
	private final int priority;

	public static final boolean PRIORITIES_ENABLED;

	@SuppressWarnings("unchecked")
	private static Map<String, Integer> jobPriorities;

	static {
		// The lookup goes through the system class loader, so the file has to sit on the
		// application class path.
		InputStream resource = ClassLoader.getSystemResourceAsStream("job-priorities.yaml");
		if (resource == null) {
			logger.debug("Job priorities are not configured; using default priorities for all jobs");
			jobPriorities = new HashMap<>();
		} else {
			Load yaml = new Load(LoadSettings.builder().build());
			// An empty or comment-only file loads as null and counts as no priorities.
			Map<String, Integer> configuredPriorities = (Map<String, Integer>) Objects.requireNonNullElse(yaml.loadFromInputStream(resource), new HashMap<>());
			IOUtils.closeQuietly(resource);
			// One entry with a non-String key or a non-Integer value (for example 1.5 or "high")
			// throws away the whole file, and every job then gets the default priority.
			if (configuredPriorities.entrySet().stream()
				.anyMatch(e -> !(e.getKey() instanceof String) || !(e.getValue() instanceof Integer))) {
				logger.error("One or more entries in job-priorities.yaml have incorrect types; using default priorities for all jobs");
				jobPriorities = new HashMap<>();
			} else {
				logger.debug("Using configured job priorities");
				jobPriorities = configuredPriorities;
			}
		}
		// True only when at least one valid priority was loaded.
		PRIORITIES_ENABLED = !jobPriorities.isEmpty();
	}

	private Job(String name, Supplier<Boolean> action, int priority) {
		this.name = name;
		this.action = action;
		this.priority = priority;
	}

	public static Job create(String name, Supplier<Boolean> action, int priority) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Job name cannot be blank");
		}
		if (action == null) {
			throw new IllegalArgumentException("Job action cannot be null");
		}
		if (priority < 0) {
			throw new IllegalArgumentException("Negative job priorities are not supported");
		}
		return new Job(name, action, priority);
	}

	/**
	 * Integer.MAX_VALUE puts a job that has no configured priority after every configured one,
	 * since lower numbers sort first.
	 */
	private static final int DEFAULT_PRIORITY = Integer.MAX_VALUE;

	public static Job create(String name, Supplier<Boolean> action) {
		return create(name, action, jobPriorities.getOrDefault(name, DEFAULT_PRIORITY));
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean execute() {
		try {
			// A null Boolean from the supplier fails while being unboxed inside this try, so it is
			// caught and gives false too.
			return action.get();
		} catch (Exception e) {
			logger.error("Exception upon execution of job {}", name, e);
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Job other = (Job) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int compareTo(Job other) {
		// Equal names always compare as 0 whatever the priorities are, which matches equals.
		// Otherwise, job "b" with priority 1 comes before job "a" with priority 5, because
		// Integer.compare(1, 5) is -1.
		int namesComparison = name.compareTo(other.name);
		if (namesComparison == 0)
			return 0;

		int retValue = Integer.compare(this.priority, other.priority);
		if (retValue == 0)
			retValue = namesComparison;
		return retValue;
	}

	public Job withPriority(int newPriority) {
		// Goes through create, so a negative newPriority throws just as it would on first
		// creation.
		return Job.create(this.name, this.action, newPriority);
	}

	/**
	 * Built with the private constructor, so its empty name never reaches the blank-name check in
	 * create.
	 */
	public static final Job EMPTY = new Job("", () -> true, Integer.MAX_VALUE);
}
