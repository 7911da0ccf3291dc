// Stand-in for the Microsoft VM's security API: outside that VM there is
// nothing to assert, so every permission is left as the JVM has it.
package com.ms.security;

public class PolicyEngine {
    public static void assertPermission(final PermissionID id) {
    }
}
