package com.garvozo.metro.impl.services;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;

/**
 * Tells peers how active this node is, so a redundant pair's traffic goes to the active member.
 */
@ServiceDescription(name = "Redundancy", description = "Reports the redundancy activity level of a gateway")
public interface RedundancyService {
    /**
     * Exposed as the Redundancy service; peers call it to pick the active member of a pair.
     */
    ServerId.ActivityLevel getActivityLevel();
}
