/*
 * Holds one JVM-wide static registry that is shared across threads through a ConcurrentHashMap.
 */
package cos.spaceplan.connect.network.domain;

import io.netty.channel.socket.SocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected devices' channels, keyed by the device's remote address.
 */
public class NettyChannelMap {

    private static final Map<String, SocketChannel> map = new ConcurrentHashMap<>();

    public static void add(String clientId, SocketChannel channel) {
        // A second add under the same key replaces the earlier channel.
        map.put(clientId, channel);
    }

    public static SocketChannel get(String clientId) {
        return map.get(clientId);
    }

    public static void remove(SocketChannel channel) {
        // Removal is by value, scanning the values and dropping only the first entry that maps to
        // this channel.
        map.values().remove(channel);
    }
}
