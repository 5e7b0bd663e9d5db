/*
 * Netty inbound handler for long-lived device connections: it registers each connected channel in
 * NettyChannelMap under its remote-address string, removes it again when the channel goes
 * inactive, closes channels whose reads go idle, and logs each received byte. Idle events come
 * from Netty's IdleStateHandler, and each close it starts ends in channelInactive, so the map
 * entry is removed on every close path.
 */
package cos.spaceplan.connect.network.device;

import cos.spaceplan.connect.network.device.enums.DeviceMsgType;
import cos.spaceplan.connect.network.domain.NettyChannelMap;
import cos.spaceplan.connect.utils.TimeTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

public class DeviceLongConnectNettyHandler extends ChannelInboundHandlerAdapter {

    /**
     * Unreleasable wrapper, so release calls on this shared static buffer never free its memory.
     */
    private static final ByteBuf REPLY = Unpooled.unreleasableBuffer(
    		Unpooled.copiedBuffer("reply", CharsetUtil.UTF_8));

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws  Exception{

        super.channelActive(ctx);// 请注意这里，也得加上。
        // The cast throws ClassCastException unless the transport's channels are SocketChannels.
        NettyChannelMap.add(ctx.channel().remoteAddress().toString(), (SocketChannel)ctx.channel());

        System.out.println("-----"+ctx.channel().remoteAddress()+"----connet ok----");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        System.out.println("-----"+ctx.channel().remoteAddress()+"----connet close----");

        // 当设备断开后，从通道表中移除该通道
        NettyChannelMap.remove((SocketChannel)ctx.channel());
    }
    

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            switch (state) {
                case ALL_IDLE:
                    break;
                case READER_IDLE:
                	System.out.println("-------------userEventTriggered-------readAndFlush-----------");
                	// Closing fires channelInactive, which removes this channel from the map.
                	ctx.close();
                    break;
                case WRITER_IDLE:
                    System.out.println("-------------send-heartbeat---------------");
                    break;
            }

        } else {
            // Non-idle events go on down the pipeline so later handlers still receive them.
            super.userEventTriggered(ctx, evt);
        }
    }


    public void channelRead(ChannelHandlerContext ctx, Object msg) {
    	// Requires an earlier handler to have turned the data into a byte[]; any other type throws
    	// ClassCastException.
    	byte[] array = (byte[])msg;
    	System.out.println("Time:"+ TimeTools.getTime()+"----device address："+
		   ctx.channel().remoteAddress()+"----msg lenght："+ array.length);
		// Prints one line per byte, with values signed, so a three-byte message yields four lines
		// and a byte 0xFF prints as -1.
		for (int i = 0; i < array.length; i++) {
			System.out.println("Time:"+ TimeTools.getTime()+"----device address："+
					   ctx.channel().remoteAddress()+"----msg:"+ i +"："+array[i]);
		}

        // 释放请求的 msg
        ReferenceCountUtil.release(msg);

    }
    
    private void dateHandle(int[] data) {
    	
    	// An empty array prints nothing.
    	if(data.length > 0) {
    		System.out.println("------"+DeviceMsgType.PING.getIndex());
    	}
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    	System.out.println(" Close the connection when an exception is raised.");
        cause.printStackTrace();
        // Closing here also runs channelInactive, so the channel is removed from the map.
        ctx.close();
    }
}
