// Stand-in for the Trojan tunnel's IPC handle: the in-process tunnel needs no calls through it.
package trojan.ipc;

public class TrojanInstance {
}
