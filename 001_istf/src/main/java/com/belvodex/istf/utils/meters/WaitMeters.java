package com.belvodex.istf.utils.meters;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Measures waits by name: {@link #activate(String)} starts the clock for the calling thread and
 * {@link #capture(String)} adds the time since then to the thread's total and to the run's total.
 * Only registered names are measured; the others are ignored.
 */
public final class WaitMeters {

    private static final Set<String> registered = ConcurrentHashMap.newKeySet();
    private static final Map<String, MeasurementTotal> totals = new ConcurrentHashMap<>();
    private static final ThreadLocal<Map<String, MeasurementTotal>> threadTotals = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<String, Long>> started = ThreadLocal.withInitial(HashMap::new);

    private WaitMeters() {
    }

    public static void register(String name) {
        registered.add(name);
    }

    public static void activate(String name) {
        if (registered.contains(name)) {
            started.get().put(name, System.nanoTime());
        }
    }

    public static void capture(String name) {
        Long start = started.get().remove(name);
        if (start == null) {
            return;
        }
        long millis = (System.nanoTime() - start) / 1_000_000L;
        totals.computeIfAbsent(name, n -> new MeasurementTotal(0, 0)).add(millis);
        threadTotals.get().computeIfAbsent(name, n -> new MeasurementTotal(0, 0)).add(millis);
    }

    public static void resetThreadTotals() {
        threadTotals.get().clear();
    }

    /**
     * @return a copy of the run's totals by name
     */
    public static Map<String, Measurement> getAllTotals() {
        Map<String, Measurement> copy = new HashMap<>();
        totals.forEach((name, total) -> copy.put(name, total.copy()));
        return copy;
    }

    /**
     * @param pattern a name, where "*" stands for any text
     * @return the calling thread's total of the matching names, zero when none matches
     */
    public static Measurement getThreadTotal(String pattern) {
        Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        long millis = 0;
        long count = 0;
        for (Map.Entry<String, MeasurementTotal> entry : threadTotals.get().entrySet()) {
            if (regex.matcher(entry.getKey()).matches()) {
                millis += entry.getValue().getMillis();
                count += entry.getValue().getCount();
            }
        }
        return new MeasurementTotal(millis, count);
    }
}
