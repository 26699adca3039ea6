/*
 * Gives the lock code a narrow view of the MainCoordinator's thread coordinator for listing,
 * logging and interrupting test threads. The coordinator may be null, and only
 * doesMainCoordinatorExist checks that, so the other methods need it to have returned true first.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.TestThread;

import java.util.Collection;

public final class LockCoordinatorExternalSupport implements ExternalSupport {

    private final MainCoordinator mainCoordinator;

    protected LockCoordinatorExternalSupport(MainCoordinator mainCoordinator) {
        this.mainCoordinator = mainCoordinator;
    }

    public boolean doesMainCoordinatorExist() {
        return mainCoordinator != null;
    }

    public Collection<TestThread> getAllTestThreads() {
        return mainCoordinator.getThreadCoordinator().getAllTestThreads();
    }

    public void logAllTestThreads() {
        mainCoordinator.getThreadCoordinator().logAllTestThreads();
    }

    public void interruptTestThread(Long threadId) {
        mainCoordinator.getThreadCoordinator().interruptTestThread(threadId);
    }
}
