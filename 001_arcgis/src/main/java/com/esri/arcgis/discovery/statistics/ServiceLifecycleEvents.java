/*
 * Collects a service's create and delete events, tagged 1 and 2 with their times, and lets callers
 * copy, merge and sort them by the events' natural ordering.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceLifecycleEvents
{
  private List<ServiceLifeTimeEvent> lifetimeEvents = new ArrayList();

  public ServiceLifecycleEvents() {
  }
  public ServiceLifecycleEvents(ServiceLifecycleEvents existingEvents) {
    // A new list keeps later additions to either object separate, while the event objects
    // themselves are shared.
    this.lifetimeEvents = new ArrayList(Arrays.asList(existingEvents.lifetimeEvents.toArray(new ServiceLifeTimeEvent[0])));
  }

  public void created(long time)
  {
    this.lifetimeEvents.add(new ServiceLifeTimeEvent(time, 1));
  }

  public void deleted(long time) {
    this.lifetimeEvents.add(new ServiceLifeTimeEvent(time, 2));
  }

  public List<ServiceLifeTimeEvent> getServiceLifetimeEvents() {
    // Returns the live list, so callers' changes alter this object.
    return this.lifetimeEvents;
  }

  public void merge(ServiceLifecycleEvents events) {
    this.lifetimeEvents.addAll(events.lifetimeEvents);
  }

  public void sort() {
    Collections.sort(this.lifetimeEvents);
  }
}
