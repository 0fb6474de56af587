/*
 * Opens client sockets with a 10 second connect timeout, a 10 second read timeout and Nagle's
 * algorithm turned off. The second connect can also wrap the socket in TLS with host-name
 * checking, and bounds connect plus handshake with a timer that closes the socket after 10
 * seconds; a failure closes the socket and rethrows.
 */
package net.dornerex.veiled.hosting.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TcpClient
{

    private TcpClient()
    {
    }


    public static Socket connect(String host,int port) throws IOException
    {

        Socket socket = new Socket();

        try {

            socket.connect(new InetSocketAddress(host,port),10_000);

            socket.setSoTimeout(10_000);

            socket.setTcpNoDelay(true);

            return socket;

        } catch(IOException | RuntimeException failure) {

            socket.close();

            throw failure;

        }

    }


    public static Socket connect(String host,int port,boolean secure,OwnedResources resources) throws IOException
    {

        var tcp = resources.own(new Socket());

        try {

            // Each call gets its own single-thread scheduler on a daemon thread; the finally block
            // cancels the timer and shuts the scheduler down once connect returns or fails.
            try(var deadline = Executors.newSingleThreadScheduledExecutor(
                    Thread.ofPlatform().daemon().name("Veiled-TLS-Deadline").factory()
            )) {

                // Closing the socket aborts a connect or handshake that runs past the deadline.
                var timeout = deadline.schedule(() -> {

                    try {

                        tcp.close();

                    } catch(IOException ignored) {
                }

                },10,TimeUnit.SECONDS);

                try {

                    tcp.connect(new InetSocketAddress(host,port),10_000);
                    tcp.setSoTimeout(10_000);
                    tcp.setTcpNoDelay(true);

                    if(!secure)

                        return tcp;

                    var socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

                    // The last argument makes closing the TLS socket also close tcp.
                    var tls = resources.own((SSLSocket) socketFactory.createSocket(tcp,host,port,true));

                    tls.setUseClientMode(true);
                    tls.setSoTimeout(10_000);

                    var parameters = tls.getSSLParameters();

                    // HTTPS identification makes the handshake fail unless the server certificate
                    // matches host.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");

                    tls.setSSLParameters(parameters);

                    tls.startHandshake();

                    return tls;

                } finally {

                    timeout.cancel(false);

                    deadline.shutdownNow();

                }

            }

        } catch(IOException | RuntimeException failure) {

            // This also covers a timer-triggered close: the interrupted connect or handshake
            // throws, and closing tcp again has no effect.
            try {

                tcp.close();

            } catch(IOException closing) {

                failure.addSuppressed(closing);

            }

            throw failure;

        }

    }

}
