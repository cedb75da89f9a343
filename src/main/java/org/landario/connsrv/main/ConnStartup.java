/*
 * Boots a connection-server process, and the optional first argument picks the connection index
 * used for config, log file name and node identity. It initialises config, serializers and the
 * reference table, then creates the local Node with its ConnPorts. It registers each room node and
 * the central node as remote nodes, starts the Netty listener thread and finally starts the Node.
 * ConnHandler reads CONN_NODE to find the port for each new channel, so startup must set it before
 * connections arrive.
 */
package org.landario.connsrv.main;

import org.landario.common.entity.DBReferenceTable;
import org.landario.common.msg.MsgSerializer;
import org.landario.connsrv.ConnPort;
import org.landario.connsrv.ConnService;
import org.landario.connsrv.SerialRegistry;
import org.landario.connsrv.log.ConnLog;
import org.landario.connsrv.netty.NettyServer;
import org.landario.core.Node;
import org.landario.core.Port;
import org.landario.core.ReferenceTable;
import org.landario.core.config.ConnConfig;
import org.landario.core.config.JowDistr;
import org.landario.core.config.RoomConfig;
import org.landario.core.support.Utils;

public class ConnStartup
{
	public ConnStartup()
	{
	}

	public static Node CONN_NODE;
	
	public static void main(String[] args) {
		// 程序启动入口函数
		int connIndex = 0;
		if(args.length > 0) {
			// Without an argument the index stays 0.
			connIndex = Utils.intValue(args[0]);
		}

		// 初始化配置属性为配置文件
		ConnConfig.init(connIndex);

		// For index 0 this sets logFileName to conn0.
		System.setProperty("logFileName", "conn" + connIndex);

		// 初始化序列化器
		MsgSerializer.init(); 
		SerialRegistry.register();

		// 初始化公共参考表
		ReferenceTable.INSTANCE = new DBReferenceTable();

		ConnLog.logger.info("======创建Node======");
		JowDistr.Conn config = JowDistr.connConfigs.get(connIndex);
		String nodeId = ConnConfig.getConnNodeId(connIndex);
		String nodeAddr = config.nodeAddr;
		Node node = new Node(nodeId, nodeAddr);
		startup(node);

		ConnLog.logger.info("======连接到全局房间服务器======");
		for (int i=0;i<JowDistr.roomConfigs.size();i++) {
			JowDistr.Room room = JowDistr.roomConfigs.get(i);			
			String roomNodeId = RoomConfig.getRoomNodeId(i);
			String roomNodeAddr = room.nodeAddr;		
			node.addRemoteNode(roomNodeId, roomNodeAddr);
		}

		ConnLog.logger.info("======连接到全局匹配服务器======");
		node.addRemoteNode("central", JowDistr.centralConfig.nodeAddr);

		// 启动监听，接收客户端连接
		startListener();

		// 启动Node
		node.startup();

		ConnLog.logger.info("================================================");
		ConnLog.logger.info(nodeId + " started.");
		ConnLog.logger.info("Listen:" + nodeAddr);
		ConnLog.logger.info("================================================");

		//进程退出时的处理机制
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public final void run() {
			}
		});
	}
	
	public static void startup(Node node){
		CONN_NODE = node;
		int numConn = ConnConfig.getPortStartupNumConn();
		// Creates ports conn0 to conn(numConn-1), and ConnHandler picks one of these names by
		// taking the connection id modulo the same count.
		for (int k = 0; k < numConn; ++k) {
			Port port = new ConnPort("conn"+k);
			port.startup(node);
			//注意先创建Port，再启动ConnService
			ConnService conn = new ConnService(port);
			conn.startup();
			port.addService(conn);
		}
	}
	
	public static void startListener()
	{
		// NettyServer is a Thread, so start runs the bind-and-wait loop on its own thread and main
		// continues.
		new NettyServer().start();
	}
}
