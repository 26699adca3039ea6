/*
 * Lists the lifecycle states of a lock context, each with an order from 1 to 5 and a lowercase
 * description such as "acquired".
 */
package com.belvodex.istf.exec.core.coordinator.lock;

public enum LockState {

    REGISTERED(1),

    ACQUIRED(2),

    RELEASED(3),

    INTERRUPTED(4),

    REMOVED(5);

    private final int order;

    private final String description;

    LockState(int order) {
        this.order = order;
        this.description = name().toLowerCase();
    }

    public int getOrder() {
        return order;
    }

    public String getDescription() {
        return description;
    }
}
