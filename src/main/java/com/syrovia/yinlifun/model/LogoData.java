/*
 * Plain holder pairing a logo entry with its type, group and leaf names.
 */
package com.syrovia.yinlifun.model;

import com.syrovia.cloud.logo.Logo;

public class LogoData {

    public int type;
    public String groupName;
    public String leafName;
    public Logo.LogoInfo logoInfo;
}
