package org.fenberex.dialmyapp.services;

/**
 * Posted on the EventBus when an activity of the library has been created, so StartActivityWorker
 * stops starting it again.
 */
public class ActivityStarted {
}
