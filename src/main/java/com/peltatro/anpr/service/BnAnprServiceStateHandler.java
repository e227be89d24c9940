/*
 * Contract for reading and setting the service's remote state, with a detail code.
 */
package com.peltatro.anpr.service;

import com.peltatro.anpr.servicecommon.RemoteAnprState;

public interface BnAnprServiceStateHandler {

    void setServiceState(RemoteAnprState state, int stateDetail);
    RemoteAnprState getServiceState();

}
