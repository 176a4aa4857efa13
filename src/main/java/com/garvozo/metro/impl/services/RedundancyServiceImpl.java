/*
 * Answers each call by asking the CentralManager given at construction for its current redundancy
 * activity level; it keeps no state of its own.
 */
package com.garvozo.metro.impl.services;

import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.ServerId;

public class RedundancyServiceImpl implements RedundancyService {

    private final CentralManager mgr;

    public RedundancyServiceImpl(CentralManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public ServerId.ActivityLevel getActivityLevel() {
        return mgr.getRedundancyActivityLevel();
    }
}
