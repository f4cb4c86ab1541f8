/*
 * Keeps a synchronized list of Handlers and sends each an empty message with what 0 when
 * updateClients runs; registering a client the list already contains adds nothing, so each client
 * gets one message per update.
 */
package cn.weldavo.android.wifi.ftp;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens (message what 0) that the FTP service changed its state.
 */
public class UiUpdater {
	private static final List<Handler> clients = new ArrayList<Handler>();

	public static void registerClient(Handler client) {
		synchronized (clients) {
			if (!clients.contains(client)) {
				clients.add(client);
			}
		}
	}

	public static void unregisterClient(Handler client) {
		synchronized (clients) {
			clients.remove(client);
		}
	}

	public static void updateClients() {
		synchronized (clients) {
			for (Handler client : clients) {
				client.sendEmptyMessage(0);
			}
		}
	}
}
