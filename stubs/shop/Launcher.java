/*
 * Start on this machine (not part of the program): starts the shop server stand-in (ShopServer) on its
 * default port, then MicroEmulator's window (org.microemu.app.Main) with the given arguments.
 */
package shop;

public final class Launcher {

    public static void main(String[] args) throws Exception {
        ShopServer.start(ShopServer.DEFAULT_PORT);
        org.microemu.app.Main.main(args);
    }
}
