/*
 * Lets an Apache HttpClient SSLSocketFactory hand out sockets from a caller-supplied SSLContext.
 * The superclass is built with a null trust store, and both createSocket overrides go to the given
 * context's socket factory instead. The wrapping overload layers TLS over an already connected
 * socket for the given host and port.
 */
package jalneria.roundcube;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

//------------------------------------------------------------------------------
//    SSL socket factory that creates its sockets from the given SSLContext
//------------------------------------------------------------------------------
class SslContextSocketFactory extends SSLSocketFactory {
  /**
   * The TLS instance created here is replaced by the constructor's argument before any socket is
   * made.
   */
  private SSLContext sslContext = SSLContext.getInstance("TLS");

  SslContextSocketFactory(SSLContext sslContext) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    super((KeyStore) null);
    this.sslContext = sslContext;
  }
  //----------------------------------------------------------------------------
  @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  @Override public Socket createSocket() throws IOException {
    return this.sslContext.getSocketFactory().createSocket();
  }
  //----------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
