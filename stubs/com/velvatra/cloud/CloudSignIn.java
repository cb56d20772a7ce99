/*
 * Stand-in for the cloud provider's account sign-in: it asks nobody and grants a new local account,
 * whose files CloudDrive keeps on the device.
 */
package com.velvatra.cloud;

import android.content.Context;

import java.util.UUID;

public final class CloudSignIn {
    private CloudSignIn() {
    }

    /** The id names its storage, the name is shown to the user. */
    public static final class Account {
        private final String id;
        private final String name;

        public Account(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static Account signIn(Context context) {
        String id = UUID.randomUUID().toString();
        return new Account(id, "local-" + id.substring(0, 8));
    }
}
