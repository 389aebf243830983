/*
 * Storage whose edit returns an Editor; Editor declares no methods here.
 */
package app.vpn.prefs;

public interface Preferences {

    Editor edit();

    interface Editor {
    }
}
