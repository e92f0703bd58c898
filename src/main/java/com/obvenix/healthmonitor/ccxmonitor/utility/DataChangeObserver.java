package com.obvenix.healthmonitor.ccxmonitor.utility;

import java.util.Observable;

/**
 * Tells its observers about every value set.
 */
public class DataChangeObserver<T> extends Observable {

    public void setValue(T value) {
        setChanged();
        notifyObservers(value);
    }
}
