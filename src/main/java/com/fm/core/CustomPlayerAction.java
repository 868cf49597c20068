/*
 * Immutable message for CustomPlayerOperationsThread that holds an action type, a text naming its
 * source and an untyped parameter.
 */
package com.fm.core;

import com.fm.core.enums.CustomPlayerActionType;

/**
 * An action for CustomPlayerOperationsThread: what to do, who asked, and an optional parameter.
 */
public class CustomPlayerAction {

    private final CustomPlayerActionType actionType;
    private final String actionSource;
    private final Object param;

    public CustomPlayerAction(CustomPlayerActionType actionType, String actionSource, Object param) {
        this.actionType = actionType;
        this.actionSource = actionSource;
        this.param = param;
    }

    public CustomPlayerActionType getActionType() {
        return actionType;
    }

    public String getActionSource() {
        return actionSource;
    }

    /**
     * May be null, and the reader must cast it to whatever the action type expects.
     */
    public Object getParam() {
        return param;
    }
}
