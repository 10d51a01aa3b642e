// Stand-in for the engine's Java bindings (gomobile): the services that the engine asks of the
// platform it runs on; the app implements them.
package io.nekohasekai.libbox;

/**
 * The engine calls these methods on the app's implementation; 16 of the 27 declare throws
 * Exception, so there an implementation can fail by throwing instead of returning a value.
 */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    PlatformUser lookupUser(String name) throws Exception;

    String tailscaleHostname();

    String readSystemSSHHostKey() throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    ShellSession openShellSession(PlatformUser user, String shell, StringIterator args, String dir,
                                  int rows, int cols) throws Exception;

    String lookupSFTPServer() throws Exception;

    LocalDNSTransport localDNSTransport();

    void clearDNSCache();

    WIFIState readWIFIState();

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String name);

    void cancelNotification(String identifier, int id) throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void checkPlatformShell() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();
}
