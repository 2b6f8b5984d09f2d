package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;

import java.util.concurrent.Callable;

/**
 * Checks if the admin URL of a machine is alive
 *
 */
class AdminUrlProbe implements Callable<Boolean> {
  final ServerMachine machine;
  final ServerUpgradeObserver observer;

  AdminUrlProbe(ServerUpgradeObserver observer, ServerMachine machine) {
    this.observer = observer;
    this.machine = machine;
  }

  /* (non-Javadoc)
   * @see java.util.concurrent.Callable#call()
   */
  @Override
  public Boolean call() throws Exception {
    return observer.isAdminAlive(machine);
  }
}
