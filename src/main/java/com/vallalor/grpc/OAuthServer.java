/*
 * Starts the gRPC OAuth service and then blocks until the server terminates, so main does not
 * return while serving. The port must be read after start(), since only then has port 0 been
 * replaced by the port the OS actually bound.
 */
package com.vallalor.grpc;

import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.utils.OAuthServerConstants;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: serves OAuthLibraryGrpcService on loopback at a port the OS picks, and writes that
 * port to the port file when one is named.
 */
public class OAuthServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServer.class);

  public static void main(String[] args) throws Exception {
    Server server = NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(new OAuthLibraryGrpcService())
        .build()
        .start();
    String port = Integer.toString(server.getPort());

    String portFile = SystemPropertyHelpers.getSystemPropertyWithAlias(
        OAuthServerConstants.OAUTHSERVER_PORT_FILE_PROP,
        OAuthServerConstants.TABLEAU_PORT_FILE_PROP);
    // With neither property set no file is written, and the port is known only from the log line
    // below. An existing file at that path is overwritten, because Files.write truncates by
    // default.
    if (portFile != null) {
      Files.write(Paths.get(portFile), port.getBytes(StandardCharsets.UTF_8));
    }
    LOGGER.info("OAuth service listening on port " + port);
    server.awaitTermination();
  }
}
