/*
 * Reports whether a server machine's real-time state is STARTED, as a Callable so it can be
 * retried. The observer field is stored but not read by call.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;

import java.util.concurrent.Callable;

/**
 * Checks if a server machine has started
 *
 */
class MachineStartedCheck implements Callable<Boolean> {
  final ServerMachineManager serverMachineManager;
  final ServerMachine serverMachine;
  final ServerUpgradeObserver observer;

  MachineStartedCheck(ServerUpgradeObserver observer, ServerMachineManager serverMachineManager, ServerMachine serverMachine) {
    this.observer = observer;
    this.serverMachineManager = serverMachineManager;
    this.serverMachine = serverMachine;
  }

  /* (non-Javadoc)
   * @see java.util.concurrent.Callable#call()
   */
  @Override
  public Boolean call() throws Exception {
    // Looks the status up again by machine name on each call, so repeated calls see state changes;
    // any other state gives false, and a null status or state makes the call throw.
    return serverMachineManager.getServerMachineStatus(serverMachine.getMachineName()).getRealTimeState().equals(State.STARTED) ? true : false;
  }
}
