/*
 * Runs as a node agent observer that upgrades an existing site on the local machine when the agent
 * calls upgrade. load must run first, because it supplies the logger that upgrade and the progress
 * helpers use. upgrade registers an admin operation context and returns early when no site is
 * configured. Otherwise it clears cached local configuration, makes a read-only site editable,
 * reconciles keystore, certificates and SSL through handleMacCertificates, migrates the config
 * store connection and starts the web server. Any failure is logged and rethrown as a
 * NodeAgentException. Log text and the observer name come from a string table built once when the
 * class loads.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AgsadminMessages;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.File;
import java.util.Map;

/**
 * Node agent observer that runs the upgrade steps for an existing site on the local machine.
 */
public class ServerUpgradeObserver implements NodeAgentObserver {
  /**
   * Assigned only in load; upgrade, handleMacCertificates and both progress helpers dereference
   * it, so they need load to have run.
   */
  private Logger logger;
  /**
   * Becomes true at the start of upgrade and stays true even if upgrade then returns early or
   * fails.
   */
  private boolean upgradeStarted = false;

  /**
   * Thirteen entries filled once by the static block below; callers index it directly (getName,
   * upgrade, handleMacCertificates, the wait helpers and isAdminAlive), so changing the fill order
   * changes every message and URL part.
   */
  private static final String[] lookupStrings;

  static {
    // decode the lookup strings with a rotating XOR key
    String[] decoded = new String[13];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // Starting at -1 selects the default case first, which fills slot 0; each case then fills the
    // next slot and loads the next input, until case 11 fills slot 12 and leaves the outer loop.
    int state = -1;
    outer:
    while (true) {
      int currentState = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      boolean readyToCheck;
      if (length == 1) {
        readyToCheck = false;
      } else {
        readyToCheck = true;
      }
      while (true) {
        if (!readyToCheck) {
          char[] work = buffer;
          int slot = position;
          while (true) {
            // The key depends on position % 5, so the same input char yields a different output
            // char depending on its offset within the string.
            work[slot] = (char) (work[slot] ^ (char) (position % 5 == 0 ? 11
                : position % 5 != 1 ? position % 5 != 2 ? position % 5 != 3 ? 33 : 46 : 23 : 63));
            position++;
            // With a nonzero limit this breaks after one char, so each pass changes exactly one
            // char and returns to the limit check below.
            if (limit != 0)
              break;
            work = buffer;
            slot = limit;
          }
          readyToCheck = true;
          continue;
        }
        if (limit <= position) {
          // Built only once every char has been transformed; intern makes equal results share one
          // String instance.
          String value = new String(buffer).intern();
          switch (currentState) {
            case 0:
              target[index] = value;
              target = decoded;
              index = 2;
              encoded = "";
              state = 1;
              continue outer;

            case 1:
              target[index] = value;
              target = decoded;
              index = 3;
              encoded = "";
              state = 2;
              continue outer;

            case 2:
              target[index] = value;
              target = decoded;
              index = 4;
              encoded = "";
              state = 3;
              continue outer;

            case 3:
              target[index] = value;
              target = decoded;
              index = 5;
              encoded = "";
              state = 4;
              continue outer;

            case 4:
              target[index] = value;
              target = decoded;
              index = 6;
              encoded = "\130\132\145\130\104\171\152\147\111\123\152\133\162\141\103\170\132\145\130\104\171";
              state = 5;
              continue outer;

            case 5:
              target[index] = value;
              target = decoded;
              index = 7;
              encoded = "";
              state = 6;
              continue outer;

            case 6:
              target[index] = value;
              target = decoded;
              index = 8;
              encoded = "";
              state = 7;
              continue outer;

            case 7:
              target[index] = value;
              target = decoded;
              index = 9;
              encoded = "";
              state = 8;
              continue outer;

            case 8:
              target[index] = value;
              target = decoded;
              index = 10;
              encoded = "";
              state = 9;
              continue outer;

            case 9:
              target[index] = value;
              target = decoded;
              index = 11;
              encoded = "";
              state = 10;
              continue outer;

            case 10:
              target[index] = value;
              target = decoded;
              index = 12;
              encoded = "";
              state = 11;
              continue outer;

            case 11:
              target[index] = value;
              break outer;

            default:
              target[index] = value;
              target = decoded;
              index = 1;
              encoded = "";
              state = 0;
              continue outer;
          }
        }
        readyToCheck = false;
      }
    }
    // The field is assigned only after all thirteen slots are written.
    lookupStrings = decoded;
  }


  @Override
  public String getName() {
    // The observer's name is slot 6 of the table.
    return lookupStrings[6];
  }

  @Override
  public void upgrade() throws NodeAgentException {
    upgradeStarted = true;
    logger.debug(lookupStrings[12]);

    try {
      // The context is registered before any SiteManager work, and the finally block removes it on
      // every exit, including the early return when there is no site.
      AdminOperationContextManager.registerContext(new AdminOperationContext(lookupStrings[11]));

      SiteManager siteManager = SiteManager.getInstance();
      // skip if no configuration store exists.  In other words, no existing site
      if (!siteManager.isSiteConfigured()) {
        // With no configured site the method only logs and returns normally, so the agent sees
        // success and none of the later steps run.
        logProgress(AgsadminLogCode.UPGRADE_NO_SITE_TO_UPGRADE);
        return;
      }

      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_STARTED.message());

      // Obtained before the connection is migrated and deleted below, and then handed to
      // handleMacCertificates while it still refers to the existing store.
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();

      try {
        //Remove the cache of the configuration directory
        logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_STARTED.message());
        siteManager.getServerMachineManager().removeLocalCachedConfigurations();
        logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_COMPLETED.message());

        // Set site mode to be read/write if it is read-only.
        if (siteManager.isSiteReadOnly()) {
          // Only a read-only site is rewritten; an already editable site is left as it is.
          siteManager.writeSiteModeToConfigStore(SiteMode.SITE_MODE.EDITABLE, false);
          logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_CHANGED_SITE_MODE_EDITABLE.message());
        }
      } catch (Exception e) {
        throw e;
      }

      // Handle upgrading of Keystore, Certificates or enabling/disabling SSL
      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_STARTED.message());
      handleMacCertificates(configStore);
      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_COMPLETED.message());

      // Migrate the XML configuration store over
      ConfigStoreFactory.writeConfigStoreConnectionForUpgrade(ConfigStoreFactory.getConfigStoreConnection());
      ConfigStoreFactory.deleteConfigStoreConnection();
      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_CONFIG_STORE_UPGRADE_XML.message());

      // Ensure the web server is running
      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_WS_STARTING.message());
      WebServerUtil.startServer(PathFinder.getWebServerHomeDir(false));
      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_WS_STARTED.message());

      logProgressWithDetail(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_COMPLETED.message());
    } catch (Exception e) {
      // A failure is reported three ways: at debug level, on the startup log with the message and
      // exception, and at SEVERE. It is then wrapped with the original exception kept as the
      // cause.
      logger.debug(e);

      StartupLogger.error(AgsadminLogCode.UPGRADE_STEP_1_OF_2 + " " + AgsadminMessages.UPGRADE_1_OF_2_FAILED.message()
                            + " " + e.getLocalizedMessage(), e);
      logger.log(Level.SEVERE, AgsadminLogCode.UPGRADE_STEP_1_OF_2,
                 new String[]{AgsadminMessages.UPGRADE_1_OF_2_FAILED.message() + " " + e.getLocalizedMessage()});
      throw new NodeAgentException(lookupStrings[10], e);
    } finally {
      // The existence check keeps unregisterContext from running when registration itself failed.
      if (AdminOperationContextManager.contextExists())
        AdminOperationContextManager.unregisterContext();
    }
  }

  // ------------------------------------------------------------------------------
  /**
   * Handle upgrading of Keystore, Certificates or enabling/disabling SSL on the local machine.
   *
   * @param configStore The Config Store to use
   * @throws Exception
   */
  private void handleMacCertificates(ConfigStore configStore) throws Exception {
    // The fully qualified local host name is the key both for the machine lookup here and for the
    // machine config lookup below, so it must match the name stored in the config store.
    String machineName = IPUtil.getFQLocalHost();
    ServerMachine serverMachine = configStore.getServerMachine(machineName);
    AESCryptographer cryptographer = null;

    logProgress(AgsadminLogCode.UPGRADE_VALIDATE_KEY_STORE);
    cryptographer = new AESCryptographer();
    try {
      // make sure the local certificate folder exists
      new File(CertificateManager.LOCAL_CERT_DIR_PATH).mkdir();
      logger.debug(lookupStrings[0] + new File(CertificateManager.LOCAL_CERT_DIR_PATH).exists());
      // make sure if a site backup exists, all the certificates and keystore are synchronized
      if (configStore.checkIfKeystoreBackupExists(serverMachine)) {
        configStore.syncKeyStoreAndCertsWithConfigStore(serverMachine.getMachineName(), true);
      }
    } catch (Exception e) {
      throw e;
    }
    // When there is no password file yet, one is created from the encrypted super user password.
    // Any failure there is wrapped in an AdminException.
    if (!new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists())
      // no password file yet: store the encrypted super user password
      try {
        CertificateManager.putKeystorePassword(cryptographer.encrypt(configStore.getSuperUser().getPassword()));
      } catch (Exception e) {
        logger.debug(e);
        throw new AdminException(e);
      }

    // re-store the keystore password if the password file is not encrypted
    try {
      logger.debug(lookupStrings[3] + new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists());
      // This also covers a file just created above. If KeyUtil reports the stored password as not
      // encrypted, it is read back and stored again through putKeystorePassword.
      if (new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists())
        try {
          if (!KeyUtil.isEncrypted(CertificateManager.KEYSTORE_PASS_FILE_PATH))
            CertificateManager.putKeystorePassword(CertificateManager.getKeystorePassword());
        } catch (Exception e) {
          throw e;
        }
    } catch (Exception e) {
      throw e;
    }

    // Validation runs only after the password file has been ensured above.
    SSLManager.validateKeyStore(serverMachine);

    // import ssl certificate to JRE keystore
    try {
      // A failed import is only logged at debug and does not stop the upgrade.
      CertificateManager.importCertificateToJREKeyStore();
    } catch (Exception e) {
      logger.debug(e);
    }

    // boolean variables, enabled or not
    boolean sslEnabled = configStore.getSecurityConfig().isSslEnabled();
    boolean httpEnabled = configStore.getSecurityConfig().isHttpEnabled();
    boolean hstsEnabled = configStore.getSecurityConfig().isHstsEnabled();
    // A value of -1 is treated below as no HTTPS port configured.
    int httpsPortNumberConfigured = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
    // The alias the config store expects for this machine; it is compared with the alias Tomcat
    // reports under the key in slot 2.
    String certAliasConfigStore = configStore.getServerMachineConfig(machineName).getWebServerCertificateAlias();
    String certAliasTomcat = TomcatUtil.getSSLConfig(PathFinder.getWebServerHomeDir(false))
                                                  .get(lookupStrings[2]);
    boolean httpsCertMismatchWhenEnabled;

    try {
      // True when Tomcat reports no alias, or when the store alias is set and differs. For
      // example, store "a" and Tomcat "b" gives true; store null and Tomcat "b" gives false; store
      // "a" and Tomcat "a" gives false.
      httpsCertMismatchWhenEnabled = certAliasTomcat == null
                                       || (certAliasConfigStore != null && !certAliasConfigStore
                                                                             .equals(certAliasTomcat));
    } catch (Exception e) {
      throw e;
    }

    try {
      // SSL is enabled but no HTTPS port is configured, or the certificate alias differs
      if ((sslEnabled && httpsPortNumberConfigured == -1)
            || sslEnabled && httpsCertMismatchWhenEnabled
         ) {
        if (sslEnabled)
          StartupLogger.sysout(lookupStrings[1]);
        else
          StartupLogger.sysout(lookupStrings[ 4 ]);
        // Passes the config store alias and the current HTTP and HSTS flags. The null arguments
        // make the protocol and cipher lookups fall back to the config store or the defaults.
        SSLManager.enableSSLLocal(sslEnabled, certAliasConfigStore, serverMachine, false, httpEnabled, hstsEnabled,
                                  CertificateManager.getHttpsProtocolsFromConfigStoreOrDefault(null),
                                  CertificateManager.getCipherSuitesFromConfigStoreOrDefault(null));
      }
    } catch (Exception e) {
      throw e;
    }
  }

  // ------------------------------------------------------------------------------
  private void logProgressWithDetail(LogCode logCode, String details) {
    // Each progress step goes both to the agent logger at INFO and to the startup console, with
    // the code's message followed by the detail.
    logger.log(Level.INFO, logCode, new String[]{details});
    StartupLogger.sysout(logCode.message() + " " + details);
  }

  // ------------------------------------------------------------------------------
  private void logProgress(LogCode logCode) {
    // Same as logProgressWithDetail but with no detail and an empty argument array.
    logger.log(Level.INFO, logCode, new String[]{});
    StartupLogger.sysout(logCode.message());
  }

  // ------------------------------------------------------------------------------
  @Override
  public void afterStart() throws NodeAgentException {
    if (upgradeStarted) {}
  }

  // ------------------------------------------------------------------------------
  @Override
  public void install() throws NodeAgentException {
  }

  // ------------------------------------------------------------------------------
  @Override
  public void load(Map<String, String> map, NodeAgentContext nodeAgentContext) throws NodeAgentException {
    // The only state load sets; the map argument is not read.
    this.logger = nodeAgentContext.getLogger();
  }

  // ------------------------------------------------------------------------------
  @Override
  public boolean beforeStart() throws NodeAgentException {
    // Always returns true.
    return true;
  }

  // ------------------------------------------------------------------------------
  @Override
  public void beforeStop() throws NodeAgentException {
  }

  // ------------------------------------------------------------------------------
  @Override
  public void afterStop() throws NodeAgentException {
  }

  // ------------------------------------------------------------------------------
  @Override
  public void beforeUninstall() throws NodeAgentException {
  }

  // ------------------------------------------------------------------------------

  @Override
  public void afterUninstall() throws NodeAgentException {
  }

  // ------------------------------------------------------------------------------
  /**
   * A utility method that "pings" the machine to see it is alive
   * @param serverMachine ServerMachine to ping
   * @throws Exception
   */
  @SuppressWarnings("unused")
private void waitUntilAdminAlive(ServerMachine serverMachine) throws Exception {
    // Wraps isAdminAlive in an AdminUrlProbe and hands CallableUtil.retryUntil the values 10 and
    // 1000 with the message in slot 9.
    CallableUtil.retryUntil(10, 1000, lookupStrings[9], new AdminUrlProbe(this, serverMachine));
  }

  // ------------------------------------------------------------------------------
  /**
   * Waits until the machine has STARTED
   * @param serverMachineToVerify Machine to verify
   * @param serverMachineManager  Machine manager for the model
   * @throws Exception
   */
  private void waitUntilMachineStarted(ServerMachine serverMachineToVerify, ServerMachineManager serverMachineManager)
                                                                                                   throws Exception {
    // Same retry pattern as waitUntilAdminAlive, polling a MachineStartedCheck with the message in
    // slot 5.
    CallableUtil.retryUntil(10, 1000, lookupStrings[5],
                            new MachineStartedCheck(this, serverMachineManager, serverMachineToVerify));
  }

  // ------------------------------------------------------------------------------
  /**
   * Return the ping state of the machine
   * @param serverMachine Machine to ping
   * @return true if machine is pingable, false otherwise
   */
  final boolean isAdminAlive(ServerMachine serverMachine) {
    String adminUrl = serverMachine.getAdminURL();
    // Cuts the admin URL at the last occurrence of slot 7 and appends slot 8. If slot 7 does not
    // occur, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException; a null
    // admin URL throws before that.
    adminUrl = adminUrl.substring(0, adminUrl.lastIndexOf(lookupStrings[7])) + lookupStrings[8];
    // The result comes directly from HttpUtil.isURLAlive on the rebuilt URL.
    return HttpUtil.isURLAlive(adminUrl);
  }
}
