/*
 * Gson target for the report answer; code is 0 when the key is missing.
 */
package app.vpn.model;

public class ServerReportResponse {

    public int code;
}
