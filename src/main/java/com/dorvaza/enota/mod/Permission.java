package com.dorvaza.enota.mod;

/** One runtime permission to ask for; requestCode comes back in onRequestPermissionsResult. */
public class Permission {
    public String permission;
    public int requestCode;
}
