package com.sino.app.anyvpn.bean;

import java.util.List;

/**
 * 不走 VPN 的应用包名
 */
public class AppFilter {

    public List<String> pkg;
}
