/*
 * Checks DotNetUserStore in two parts. First, encrypt must change the admin password in the stored
 * property map, and decrypt must give back the original map. Second, after initialize the store
 * adds users, refuses a second user of the same name, lists alice then bob, and validates
 * passwords. cleanup runs in finally however the assertions end.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;

class DotNetUserStoreTest {

    @Test
    void usersAreAddedListedAndValidatedThroughTheUtilityObject() throws Exception {
        DotNetUserStore store = new DotNetUserStore();
        Map<String, String> props = Map.of("adminUser", "DOMAIN\\reader", "adminUserPassword", "s3cret");
        Map<String, String> stored = store.encrypt(props);
        assertNotEquals("s3cret", stored.get("adminUserPassword"));
        // Equality with the original map shows the decrypt of an encrypted map loses or alters no
        // entry.
        assertEquals(props, store.decrypt(stored));
        try {
            store.initialize(props);
            store.addUser(new User("alice", "pw1"));
            store.addUser(new User("bob", "pw2"));
            // The duplicate is refused even with a different password, so the name alone decides.
            assertThrows(AGSSecurityException.class, () -> store.addUser(new User("alice", "other")));

            List<User> users = new ArrayList<User>();
            // getAllUsers fills the list passed to it and is expected to return false here, with
            // null as its second and zero as its third argument.
            assertFalse(store.getAllUsers(users, null, 0));
            assertEquals(List.of("alice", "bob"), users.stream().map(User::getUsername).toList());
            assertTrue(store.validateUser("bob", "pw2"));
            // Validation of an existing user with another user's password fails.
            assertFalse(store.validateUser("bob", "pw1"));
        } finally {
            store.cleanup();
        }
    }
}
