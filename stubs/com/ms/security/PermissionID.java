// Stand-in for the Microsoft VM's security API: the permissions that
// RPApplet asks for.
package com.ms.security;

public class PermissionID {
    public static final PermissionID FILEIO = new PermissionID();
    public static final PermissionID NETIO = new PermissionID();
}
