/*
 * The declaration order sets the ordinals that ServerInfo's protocol numbers index, so reordering
 * the constants changes which type each server maps to.
 */
package com.sino.app.anyvpn.data;

public enum VpnType {
    OPEN_VPN_UDP, IKEV2_VPN, OPEN_VPN_TCP, TROJAN
}
