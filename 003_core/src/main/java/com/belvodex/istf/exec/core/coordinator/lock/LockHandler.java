/*
 * Gives typed access to one lock group of a LockCoordinator, chosen by a LockGroupType. Every
 * method looks the group up by name on each call, so all but registerLockGroup depend on the group
 * having been registered. Registering a duplicate key or unregistering a missing or acquired one
 * is logged as an error and ignored. Acquiring or releasing an unknown key is logged and then
 * thrown as IllegalStateException.
 */
package com.belvodex.istf.exec.core.coordinator.lock;

import com.belvodex.istf.exec.core.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(LockHandler.class);

    private final LockCoordinator lockCoordinator;

    private final LockGroupType lockGroupType;

    public LockHandler(LockCoordinator lockCoordinator, LockGroupType lockGroupType) {
        this.lockCoordinator = lockCoordinator;
        this.lockGroupType = lockGroupType;
    }

    public void registerLockGroup() {
        lockCoordinator.registerLockGroup(lockGroupType.getLockGroupName(), lockGroupType.getLockKeyType());
    }

    /**
     * The cast is unchecked, so nothing here verifies that T matches the group type's key class.
     */
    @SuppressWarnings("unchecked")
    private LockGroup<T> getLockGroup() {
        return (LockGroup<T>) lockCoordinator.getLockGroup(lockGroupType.getLockGroupName());
    }

    /**
     * When a context already exists for the key, it is left untouched and only an error is logged.
     */
    public void registerLock(T lockKey) {
        LockGroup<T> lockGroup = getLockGroup();

        LockContext<T> lockContext = lockGroup.getLockContext(lockKey);

        if (lockContext != null) {
            log.error("Lock exists (threadId={}, lockGroup='{}', lockKey='{}', {})", Utils.getCurrentThreadId(), lockGroupType.getLockGroupName(), lockKey, lockContext);
            return;
        }

        lockGroup.registerLockContext(lockKey);
    }

    /**
     * Removal happens only for an existing, non-acquired context; otherwise the group is
     * unchanged.
     */
    public void unregisterLock(T lockKey) {
        LockGroup<T> lockGroup = getLockGroup();

        LockContext<T> lockContext = lockGroup.getLockContext(lockKey);

        if (lockContext == null) {
            log.error("Lock does not exist (threadId={}, lockGroup='{}', lockKey='{}')", Utils.getCurrentThreadId(), lockGroupType.getLockGroupName(), lockKey);
            return;
        }

        // Keeping an acquired context registered leaves it reachable for a later releaseLock,
        // which needs the context to exist.
        if (lockContext.isAcquiredLock()) {
            log.error("Lock cannot be acquired (threadId={}, lockGroup='{}', lockKey='{}', {})", Utils.getCurrentThreadId(), lockGroupType.getLockGroupName(), lockKey, lockContext);
            return;
        }

        lockGroup.unregisterLockContext(lockKey);
    }

    public boolean isRegisteredLock(T lockKey) {
        LockGroup<T> lockGroup = getLockGroup();
        return lockGroup.doesLockContextExist(lockKey);
    }

    /**
     * Unlike registration, a missing context is an error the caller must handle; the actual
     * acquiring is done by the context.
     */
    public void acquireLock(T lockKey) throws RuntimeException {
        LockGroup<T> lockGroup = getLockGroup();

        LockContext<T> lockContext = lockGroup.getLockContext(lockKey);

        if (lockContext == null) {
            String errMsg = String.format("Lock does not exist (threadId=%d, lockGroup='%s', lockKey='%s', method='acquireLock')",
                    Utils.getCurrentThreadId(), lockGroupType.getLockGroupName(), lockKey);

            log.error(errMsg);

            throw new IllegalStateException(errMsg);
        }

        lockContext.acquireLock();
    }

    public void releaseLock(T lockKey) {
        LockGroup<T> lockGroup = getLockGroup();

        LockContext<T> lockContext = lockGroup.getLockContext(lockKey);

        // The same message is written to the log and used for the thrown exception.
        if (lockContext == null) {
            String errMsg = String.format("Lock does not exist (threadId=%d, lockGroup='%s', lockKey='%s', method='releaseLock')",
                    Utils.getCurrentThreadId(), lockGroupType.getLockGroupName(), lockKey);

            log.error(errMsg);

            throw new IllegalStateException(errMsg);
        }

        lockContext.releaseLock();
    }

    public String getLockGroupDescription() {
        return lockGroupType.getDescription();
    }
}
