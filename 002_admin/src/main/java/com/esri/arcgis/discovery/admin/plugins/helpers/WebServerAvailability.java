package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class WebServerAvailability {

    boolean httpServerDown = false;
    boolean httpsServerDown = false;
    Logger logger;
    public static int constructionCount = 0;

    /**
     * Captures the status of HTTP and HTTPS servers. If either of the flags is "true", it means server associated with
     * that protocol is down.
     *
     * @param httpServerDown If "true", then HTTP server is down.
     * @param httpsServerDown If "true", then HTTPS server is down.
     * @param logger Instance of logger.
     */
    public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown, Logger logger) {
        this(httpServerDown, httpsServerDown);

        this.logger = logger;
        constructionCount = (SiteManager.G) ? constructionCount + 1 : constructionCount;

    }

    /**
     * Captures the status of HTTP and HTTPS servers. If either of the flags is "true", it means server associated with
     * that protocol is down.
     *
     * @param httpServerDown If "true", then HTTP server is down.
     * @param httpsServerDown If "true", then HTTPS server is down.
     */
    public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown) {

        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());

        this.httpServerDown = httpServerDown;
        this.httpsServerDown = httpsServerDown;

        if (constructionCount != 0){
            SiteManager.G = !SiteManager.G;
        }

    }

    /**
     * Provides status of HTTP and HTTPS servers.
     *
     * @return {@code true} if HTTP server is up but HTTPS server is down.
     */
    public boolean httpUpHttpsDown() {
        return !httpServerDown && httpsServerDown;
    }

    /**
     * Decides whether you should go ahead and start the web server.
     *
     * @param securityConfig Instance of SecurityConfig by which we determine servers associated with which protocols
     *                       should be started.
     * @return {@code true} if servers associated with the protocols which are enabled are still down.
     */
    public boolean shouldStartWebServer(SecurityConfig securityConfig) {

        boolean result = false;

        if (securityConfig == null) {

            result = httpServerDown;

        } else if (securityConfig.isSslEnabled() && securityConfig.isHttpEnabled()) {

            result = httpsServerDown && httpServerDown;

        } else if (securityConfig.isSslEnabled()) {

            result = httpsServerDown;

        } else if (securityConfig.isHttpEnabled()) {

            result = httpServerDown;

        } else {

            result = httpServerDown;

        }

        return result;

    }

}
