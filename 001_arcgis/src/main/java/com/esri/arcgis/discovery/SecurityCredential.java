/*
 * Serializable holder for a username, password, roles, privilege and token, which a Request takes
 * through setSecurityCredential.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

public class SecurityCredential implements Serializable {

    private static final long serialVersionUID = 1L;
    private String username = null;
    private String password = null;
    private String roles = null;
    /**
     * The privilege starts from the defaultPrivilege constant rather than null, so getPrivilege
     * returns that constant until setPrivilege runs.
     */
    private String privilege = defaultPrivilege;
    private String token = null;
    private final static String defaultPrivilege = "";

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getRoles() {
        return roles;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    /**
     * Returns null only when both username and roles are null; otherwise it appends the username
     * and then the roles, each only when non-null, so username "user1" with null roles yields
     * "user1", and roles "admin" alone yield "admin".
     */
    public String toUserInfoString() {
        StringBuilder sb = new StringBuilder();
        if (getUsername() == null && getRoles() == null) 
            return null;
        
        if (getUsername() != null) 
            sb.append(getUsername());
        
        sb.append("");
        if (getRoles() != null) 
            sb.append(getRoles()); 
        
        return sb.toString();
    }
}
