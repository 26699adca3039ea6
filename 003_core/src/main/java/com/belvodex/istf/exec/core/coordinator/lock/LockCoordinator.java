/*
 * Keeps a name-ordered registry of LockGroups and runs a LockMonitor to look for locks held past a
 * timeout. The monitor gets two callbacks. checkTimeout asks LockTimeoutSupport whether any group
 * has passed a given timeout. processToReleaseLocks selects the groups past monitorLockingTimeout,
 * logs them, and interrupts either all test threads or only the acquired locks in those groups.
 * The registry is guarded by coordinatorLock, and both callbacks work on a copy of it. start and
 * stop only start and stop the monitor.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.core.Utils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.TestThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockCoordinator implements Component {
    private static final Logger log = LoggerFactory.getLogger(LockCoordinator.class);

    private static final BiConsumer<String, LockGroup<?>> CONSUMER_IF_GROUP_IS_ADDED =
            (name, lockGroup) -> log.debug("LockGroup is registered ({})", lockGroup);
    private static final BiConsumer<String, LockGroup<?>> CONSUMER_IF_GROUP_IS_NOT_ADDED =
            (name, lockGroup) -> log.warn("LockGroup already exists (name='{}', {})", name, lockGroup);

    private final LockCoordinatorExternalSupport externalSupport;
    private final long monitorLockingTimeout;
    private final boolean stackTraceEnabled;
    /**
     * True interrupts every test thread through the MainCoordinator; false interrupts only the
     * acquired locks of the groups past the timeout.
     */
    private final boolean interruptionAllTestThreads;

    private final Object coordinatorLock = new Object();
    /**
     * A TreeMap, so groups are kept and copied in name order; it is touched only while holding
     * coordinatorLock.
     */
    private final Map<String, LockGroup<?>> lockGroups = new TreeMap<>();

    private final LockMonitor lockMonitor;

    public LockCoordinator(MainCoordinator mainCoordinator,
            boolean monitorEnabled, long monitorRefreshTimeout, long monitorLockingTimeout,
            boolean stackTraceEnabled, boolean interruptionAllTestThreads) {

        externalSupport = new LockCoordinatorExternalSupport(mainCoordinator);
        this.monitorLockingTimeout = monitorLockingTimeout;
        this.stackTraceEnabled = stackTraceEnabled;
        this.interruptionAllTestThreads = interruptionAllTestThreads;

        // The monitor receives method references bound to this coordinator, not the groups
        // themselves.
        Predicate<Long> lockingTimeoutPredicate = this::checkTimeout;
        Runnable lockingTimeoutRunnable = this::processToReleaseLocks;
        lockMonitor = new LockMonitor(monitorEnabled, monitorRefreshTimeout, monitorLockingTimeout,
                lockingTimeoutPredicate, lockingTimeoutRunnable);
    }

    /**
     * Takes every monitor and interruption setting from the CoreConfig singleton.
     */
    public LockCoordinator(MainCoordinator mainCoordinator) {
        this(mainCoordinator,
                CoreConfig.getInstance().isLockMonitorIsOn(),
                CoreConfig.getInstance().getLockMonitorRefreshTimeout(),
                CoreConfig.getInstance().getLockMonitorLockingTimeout(),
                CoreConfig.getInstance().isLockStackTraceEnabled(),
                CoreConfig.getInstance().isLockInterruptionAllTestThreads());
    }

    @Override
    public void start() {
        lockMonitor.start();
        log.debug("LockCoordinator.start");
    }

    @Override
    public void stop() {
        lockMonitor.stop();
        log.debug("LockCoordinator.stop");
    }

    @SuppressWarnings("unchecked")
    public <T> LockGroup<T> registerLockGroup(String lockGroupName, Class<T> lockKeyType) {
        Supplier<LockGroup<?>> groupSupplier = () -> new LockGroup<>(lockGroupName, lockKeyType);
        LockGroup<?> lockGroup;
        synchronized (coordinatorLock) {
            lockGroup = CollectionUtils.getOrCreateIfValueIsAbsent(lockGroups, lockGroupName,
                    groupSupplier, CONSUMER_IF_GROUP_IS_ADDED, CONSUMER_IF_GROUP_IS_NOT_ADDED);
        }
        return (LockGroup<T>)lockGroup;
    }

    public LockGroup<?> getLockGroup(String groupName) {
        synchronized (coordinatorLock) {
            return lockGroups.get(groupName);
        }
    }

    private Collection<LockGroup<?>> getAllLockGroups() {
        synchronized (coordinatorLock) {
            // A copy taken under the lock, so callers can iterate it without holding
            // coordinatorLock while other threads register groups.
            return new ArrayList<>(lockGroups.values());
        }
    }

    private boolean checkTimeout(long timeout) {
        long currentTime = Utils.getCurrentSystemTime();
        Collection<LockGroup<?>> allLockGroups = getAllLockGroups();
        return LockTimeoutSupport.checkTimeout(allLockGroups, currentTime, timeout);
    }

    private void processToReleaseLocks() {
        long currentTime = Utils.getCurrentSystemTime();
        Collection<LockGroup<?>> allLockGroups = getAllLockGroups();

        Collection<LockGroup<?>> selectedLockGroups = LockTimeoutSupport.getLockGroupsByTimeout(allLockGroups,
                currentTime, monitorLockingTimeout);

        // No group has passed the timeout at this moment, so nothing is logged or interrupted.
        if (selectedLockGroups.isEmpty()) {
            return;
        }

        // log detailed info about the locking timeout
        selectedLockGroups.forEach(group -> LockTimeoutSupport.logLockGroupTimeout(group, currentTime,
                monitorLockingTimeout));

        // The dump of all groups and test threads is built only at debug level; stackTraceEnabled
        // is passed through to each group's log call.
        if (log.isDebugEnabled()) {
            log.debug("All LockGroups (lockGroups={}):", allLockGroups.size());
            allLockGroups.forEach(group -> LockTimeoutSupport.logLockGroup(group, true, stackTraceEnabled));

            if (externalSupport.doesMainCoordinatorExist()) {
                externalSupport.logAllTestThreads();
            }
        }

        // interrupt all test threads or only the acquired locks of the timed-out groups
        if (interruptionAllTestThreads) {
            // Without a MainCoordinator there are no test threads to reach, so only a warning is
            // logged and nothing is interrupted.
            if (externalSupport.doesMainCoordinatorExist()) {
                Collection<TestThread> allTestThreads = externalSupport.getAllTestThreads();
                LockTimeoutSupport.interruptThreads(externalSupport, allTestThreads);
            } else {
                log.warn("Cannot interrupt all test threads, because MainCoordinator is absent");
            }

        } else {
            // Only the groups selected above are passed on; other groups keep their locks.
            LockTimeoutSupport.interruptAcquiredLocks(selectedLockGroups);
        }
    }
}
