/*
 * Runs a Netty TCP server for long-lived device connections. Each accepted socket gets a pipeline
 * of an idle-state detector, a decoder that turns each read into a byte array, and
 * DeviceLongConnectNettyHandler. bind creates a new event loop group on each call and ties its
 * shutdown to the server channel closing. main parses optional arguments, binds, and blocks until
 * the server channel closes.
 */
package cos.spaceplan.connect.network.device;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.timeout.IdleStateHandler;

public class DeviceLongConnectNettyServer extends ChannelInitializer<SocketChannel> {

    private final int readerIdle;
    private final int writerIdle;

    public DeviceLongConnectNettyServer(int readerIdle, int writerIdle) {
        this.readerIdle = readerIdle;
        this.writerIdle = writerIdle;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        // Idle times are in seconds, and the all-idle time of 0 turns that event off. The decoder
        // must come before the handler so the handler receives byte[] messages.
        ch.pipeline().addLast(new IdleStateHandler(readerIdle, writerIdle, 0),
                new ByteArrayDecoder(), new DeviceLongConnectNettyHandler());
    }

    /**
     * Binds the port; the event loop is shut down when the server channel closes.
     */
    public Channel bind(int port) throws InterruptedException {
        // The single group passed to group(group) serves both accepting and child I/O.
        NioEventLoopGroup group = new NioEventLoopGroup();
        ChannelFuture future = new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class).childHandler(this).bind(port);
        // The listener is registered before waiting on the bind, so the group is released whenever
        // the server channel closes.
        future.channel().closeFuture().addListener(f -> group.shutdownGracefully());
        // sync blocks until the bind finishes and rethrows its failure. Port 0 gets an ephemeral
        // port, as the test uses.
        return future.sync().channel();
    }

    /**
     * Arguments: port (9000), reader-idle and writer-idle seconds (60, 30).
     */
    public static void main(String[] args) throws InterruptedException {
        // For example, args "9100" gives port 9100 with idle times 60 and 30. A non-numeric
        // argument throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        int readerIdle = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        int writerIdle = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        new DeviceLongConnectNettyServer(readerIdle, writerIdle).bind(port).closeFuture().sync();
    }
}
