/*
 * Keeps runnables grouped by date-time in a sorted map, so callers can read the earliest scheduled
 * time and then take out and run every activity for one exact time. All map access goes through
 * one private lock. The removed list is run after that lock is released.
 */
package com.belvodex.istf.exec.core.context;

import com.belvodex.istf.exec.commons.util.CollectionUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

public class ScheduledActivitiesHolder {
    private static final Supplier<List<Runnable>> ACTIVITIES_LIST_SUPPLIER = ArrayList::new;

    private final SortedMap<LocalDateTime, List<Runnable>> activities = new TreeMap<>();
    private final Object activitiesLock = new Object();

    public void addActivity(LocalDateTime dateTime, Runnable activity) {
        synchronized (activitiesLock) {
            CollectionUtils.appendToMapSubCollection(activities, dateTime, activity, ACTIVITIES_LIST_SUPPLIER);
        }
    }

    public LocalDateTime getFirstDateTime() {
        synchronized (activitiesLock) {
            // Returns null when nothing is scheduled, which callers treat as the end of their
            // loop.
            return !activities.isEmpty()
                ? activities.firstKey()
                : null;
        }
    }

    private List<Runnable> removeActivitiesList(LocalDateTime dateTime) {
        synchronized (activitiesLock) {
            return activities.remove(dateTime);
        }
    }

    public void removeAndRunActivities(LocalDateTime dateTime) {
        List<Runnable> removedActivities = removeActivitiesList(dateTime);
        if (removedActivities == null) {
            return;
        }
        // Runs outside the lock, so an activity may add further activities to this holder. If one
        // activity throws, the rest of the list is not run and is not put back, because it was
        // already removed.
        removedActivities.forEach(Runnable::run);
    }
}
