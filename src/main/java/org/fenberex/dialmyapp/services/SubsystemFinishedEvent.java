package org.fenberex.dialmyapp.services;

/**
 * Posted on the event bus when a subsystem's report run has ended.
 */
public class SubsystemFinishedEvent {
    private final String subsystemName;

    public SubsystemFinishedEvent(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }
}
