/*
 * Sends one request over HTTP and reads the response's status bytes before the request parses the
 * body. loadGated may wait on a request gate and a shared key gate, then opens the connection
 * through connectWithRetry and openUrl and skips to a sync marker. The first status byte decides
 * whether a user key is stored, a redirect or user transfer is followed, or the load fails. A
 * second status byte, read after the key gate is released, decides whether dispatchResponse runs.
 * Failures become error codes for the request's listener, and every exit records timings, closes
 * the connection and releases held permits.
 */
package se.pridatra.android.client.loader;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.core.AppCore;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.request.ProtocolException;
import se.pridatra.request.Request;
import se.pridatra.request.UserManager;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;

/**
 * RequestLoader - loads a request over Http and reads the response header bytes.
 */
public class RequestLoader {

  /**
   * Shared by all loaders; key validity, the stored key type and the key values are read and
   * updated through it, with updates under PersistenceStore.lock.
   */
  private static UserManager securityStore = AppCore.getInstance().networkHandler;

  /**
   * While null, loadGated skips the request-gate wait.
   */
  private static Semaphore requestGate = null;
  /**
   * Fair semaphore with two permits, so at most two key-locked loaders run the connect-and-status
   * phase at once, served in arrival order.
   */
  private static Semaphore keyGate = new Semaphore(2, true);

  private final Request loader;
  private DataReader responseStream = null;
  private HttpURLConnection connection = null;
  public String protocol = null;
  /**
   * Counts followed redirects across recursive loadGated calls on this instance.
   */
  private int redirectCount = 0;
  /**
   * These flags record which permits this loader actually took, so the finally blocks release only
   * those.
   */
  private boolean holdsRequestGate = false;
  private boolean holdsKeyGate = false;

  public RequestLoader(Request request) {
    this.loader = request;
  }

  public void load() {
    loadGated(true, true);
  }

  /**
   * requestLock and keyLock choose whether the two gates are taken. Redirects recurse with both
   * false so the nested call does not wait on permits the outer call still holds; the outer
   * finally blocks release them.
   */
  public void loadGated(boolean requestLock, boolean keyLock) {
    boolean keyStoreWrite = false;
    byte messageType = 0;
    String userdata = null;
    long timeStart = 0;
    long timeOpen = 0;
    long timeDone = 0;

    reportStatus("started");

    // Name this thread
    loader.setName("Loader " + loader.requestType);

    // Check if we should compress this connection
    if (loader.usesCompression()) {
      loader.enableCompression();
    }

    loader.setPriority(2);

    try {
      // Wait till we may use the request, if we shall
      if (requestLock && RequestLoader.requestGate != null) {
        // Waits at most timeoutFor(requestType) milliseconds, e.g. 3000 for type 13 and 10000 for
        // type 1; a timeout throws and is handled by the catch blocks below.
        holdsRequestGate = RequestLoader.requestGate.tryAcquire(timeoutFor(loader.requestType), TimeUnit.MILLISECONDS);
        if (!holdsRequestGate) {
          throw new StorageException("Request Lock");
        }
      }
      reportStatus("requestGate");

      reportStatus("before keyGate");

      try {
        if (keyLock) {
          holdsKeyGate = keyGate.tryAcquire(timeoutFor(loader.requestType), TimeUnit.MILLISECONDS);
          if (!holdsKeyGate) {
            throw new StorageException("Key Gate Lock");
          }
        }
        reportStatus("after keyGate");

        // Build url
        loader.buildFullUrl();
        // A request cancelled by now returns without connecting; the finally blocks still record
        // and clean up.
        if (loader.isCancelled()) {
          return;
        }

        timeStart = System.currentTimeMillis();
        timeOpen = 0;

        // Load
        reportStatus("before openConnection");
        try {
          connectWithRetry();
        } catch (ProtocolException e) {
          reportStatus("redirected");
          closeConnection();
          // The exception's detail becomes the new URL and session data is dropped. With
          // redirectCount 1 to 5 the load repeats; at 6 the exception is rethrown.
          redirectCount++;
          loader.setIncludeSession(false);
          loader.setUrl(e.getDetail());
          // Up to 5 redirects are followed; the sixth is logged and handled as a failure below.
          if (redirectCount <= 5) {
            loadGated(false, false);
            return;
          } else {
            Log.e("AndroidRequest", "Maximum amount of redirects followed", e);
            throw e;
          }
        }
        timeOpen = System.currentTimeMillis();
        reportStatus("after openConnection");

        // Discards bytes up to the marker 3, 2, 1, 0, so the next read is the first status byte.
        skipSyncBytes();
        reportStatus("reading 1");
        int read = responseStream.read();

        // An incomplete stream is reported as -10
        if (read == -1) {
          // read gives 0 to 255 or -1, so -1 is mapped before the byte cast; a byte of 200 becomes
          // messageType -56.
          messageType = -10;
        } else {
          messageType = (byte) read;
        }

        // Parse messageType
        if (messageType == 0 || messageType == 65) {
          // put response type
          if (loader.requestType != 21 && loader.requestType != 20) {

            // Reads the offered key type and key. A valid key is stored when it outranks the
            // current one, e.g. current type 1 and new type 2, current 255 and new 1, or any new
            // type 0.
            int newType = responseStream.read();
            String key = responseStream.readTinyString();
            boolean valid = securityStore.isValidKey(key);

            reportStatus("before keyStoreGate 2");
            synchronized (PersistenceStore.lock) {
              reportStatus("after keyStoreGate 2");
              // Store a valid key when it may replace the current one
              if (valid && (
                      (securityStore.keyType < newType)
                      || (securityStore.keyType == 255 && newType == 1)
                      || (newType == 0) // Fallback key response
                      )) {
                DataWriter data = new DataWriter();
                securityStore.userKey = key;
                securityStore.keyType = newType;
                data.writeUTF(securityStore.baseKey);
                data.writeUTF(securityStore.userKey);
                data.write(securityStore.keyType);

                // Written under the lock; the outer finally copies this block to block 1 after the
                // connection is closed.
                PersistenceStore.writeBlock(257, data.toByteArray(), true);
                keyStoreWrite = true;
                data.close();
              }
            }
          }
        } else {
          Log.w("AndroidRequest", "error: " + messageType);

          // Every branch of this else ends in the IOException below, except code 67, which
          // returns; userdata read here goes to the listener.
          if (messageType == 70 || messageType == 74) {
            // Handle custom errors
            userdata = responseStream.readString();

          } else if (messageType == 63) {
            // Start UserManager key handling
            try {
              reportStatus("before keyStoreGate 1");
              byte[] b;
              synchronized (PersistenceStore.lock) {
                reportStatus("after keyStoreGate 1");
                b = PersistenceStore.readBlock(258);
              }
              if (b != null) {
                DataReader data = new DataReader(b, false);
                // Block 258 holds two UTF strings whose concatenation is registered as the user
                // for this request.
                Request.registerUser(data.readUTF() + data.readUTF(), loader, true);
              }
            } catch (Exception e) {
              Log.w("AndroidRequest", "recover", e);
            }
          } else if (messageType == 67) {
            String newName = responseStream.readTinyString();
            responseStream.readString();
            Log.d("AndroidRequest", "Transfer user to " + newName);
            // The request is parked on the network handler and a key is registered for the new
            // name; returning skips failure handling, though the finally blocks still run.
            AppCore.getInstance().networkHandler.setPendingRequest(loader);
            AppCore.getInstance().networkHandler.registerKey(newName);
            return;
          } else if (messageType == 61) {
            Log.w("AndroidRequest", "SECURITY_USER_NOT_ACTIVE");
          } else if (messageType == 68) {
            Log.w("AndroidRequest", "SECURITY_WRONG_OR_NO_ACTIVATION");
          } else if (messageType == 90) {
            // Code 90 is reported as 60 when the user manager holds no valid key.
            if (!securityStore.hasValidKey()) {
              messageType = 60;
            }
          }
          // Thrown to reach the catch block, which reports messageType or retries.
          throw new IOException();
        }

        // 65 is OK plus news: the server holds messages newer than the mid this request sent.
        if (messageType == 65) {
          Request.forMessages();
        }
      } finally {
        // Release the key gate before the response body is read or a failure is handled
        if (keyLock && holdsKeyGate) {
          // Released before the body is read, so the key gate covers only connecting and the first
          // status byte.
          keyGate.release();
          holdsKeyGate = false;
        }
      }

      // A second status byte follows; only 0 lets the body be parsed. 73 drains the stream, 70 and
      // 74 carry a message string, and any non-zero value fails.
      int read = responseStream.read();

      // An incomplete stream is reported as -10
      if (read == -1) {
        messageType = -10;
      } else {
        messageType = (byte) read;
      }

      if (messageType != 0) {
        if (messageType == 73) {
          // Skip the rest of the response
          while (responseStream.read() != -1) {
          }
        } else if (messageType == 70 || messageType == 74) {
          // Handle custom errors
          userdata = responseStream.readString();
        }
        throw new IOException();
      }

      // Successful, parse response
      if (AppConfig.debug) {
        Log.d("AndroidRequest", "parse response " + loader.requestType);
      }
      loader.dispatchResponse();
    } catch (final SecurityException e) {
      reportStatus("securityException");
      loader.setCancelled(true);
      Log.e("AndroidRequest", "Loader", e);

      // Security failures report -12 and cancel the request without any retry.
      loader.getListener().onByteEvent(loader, loader.requestType, (byte) -12, null);
    } catch (Throwable t) {
      reportStatus("throwable");
      if (loader.isCancelled()) {
        // Resulting codes: -13 for a cancelled request, -10 for a fallback request or an ended
        // stream, -20 for OutOfMemoryError; otherwise the server's status byte is kept.
        messageType = -13;
      } else if (loader.isHostSwitched() || !loader.shouldRetry(t, messageType)) {

        if (loader.isFallback()) {
          messageType = -10;
        } else if (loader.isCancelled()) {
          messageType = -13;
        }
        loader.setCancelled(true);

        Log.e("AndroidRequest", "Loader error: type " + loader.requestType + " code " + messageType + " data " + userdata, t);

        // Try to make sure that messageType is an error code
        if (messageType == 0) {
          // A messageType still 0 means no status byte was read before the failure.
          messageType = t instanceof OutOfMemoryError ? (byte) -20 : (byte) -10;
        }
        try {
          loader.getListener().onByteEvent(loader, loader.requestType, messageType, userdata);
        } catch (Throwable t2) {
          Log.e("AndroidRequest", "Loader requestFailed", t2);
        }
        // The listener gets one failure notice and is then cleared; an exception it throws is only
        // logged.
        loader.setListener(null);
      } else {
        // Retry with fallback url
        loader.setUrl(loader.getFullUrl());
        loader.setIncludeSession(false);
        // Retries through load(), which takes both gates again, on the full URL without session
        // data.
        load();
      }
    } finally {
      timeDone = System.currentTimeMillis();

      if (loader.requestType != 52) {
        // Type 52 is not recorded. Durations are queueing (timeStart minus creation time), opening
        // (timeOpen minus timeStart) and reading (timeDone minus timeOpen).
        AppCore.getInstance().dataMiner.record(loader.requestType, messageType,
                loader.getUrlLength(), loader.getBodyLength(), protocol,
                loader.isIgnoringErrors(), timeStart
                        - loader.getCreationTime(), timeOpen - timeStart, timeDone
                - timeOpen);
        AppCore.getInstance().dataMiner.flush();
      }

      reportStatus("finally");

      closeConnection();
      if (keyStoreWrite) {
        reportStatus("before keyStoreGate 3");
        synchronized (PersistenceStore.lock) {
          reportStatus("after keyStoreGate 3");
          // Copies the key block written earlier into block 1, under the same lock.
          PersistenceStore.writeBlock(1, PersistenceStore.readBlock(257), true);
        }
      }
      reportStatus(null);
      // Marks the request finished whatever the outcome.
      loader.setCancelled(true);

      // Release semaphores if we hold them
      if (requestLock && RequestLoader.requestGate != null && holdsRequestGate) {
        // Only the call that took the permit releases it; redirect calls pass false and skip this.
        RequestLoader.requestGate.release();
        holdsRequestGate = false;
      }
    }
  }

  /**
   * Builds the final URL and tries to open it up to ten times. A redirect is rethrown at once and
   * request type 19 gets no second try; other failures are attempted again.
   */
  private void connectWithRetry() throws Throwable {
    String url = loader.getFullUrl();

    if (loader.getConnectionType() == 1) {
      protocol = "socket";
    } else {
      protocol = "http";
    }

    // A relative URL gets the base URL prefixed.
    if (!(url.startsWith("socket://") || url.startsWith("http://") || url.startsWith("https://"))) {
      url = loader.buildBaseUrl() + url;
    }

    // Add connection specifics for server / proxy
    if (url.indexOf('?') == -1) {
      url += "?";
    } else {
      url += "&";
    }
    url += "transport=tcp";

    for (int i = 0; i < 10; i++) {
      try {
        reportStatus("before http open");
        openUrl(url);
        break;
      } catch (Exception e) {
        if (e instanceof ProtocolException) {
          throw e; // Redirects should be handled outside the function
        } else {
          if (loader.requestType == 19) {
            throw e;
          }
        }
      }
    }
  }

  /**
   * Open the Http-Url
   *
   * @param url url to open with Http
   */
  private void openUrl(String url) throws Exception {

    Log.i("AndroidRequest", url);

    URL address = new URL(url);
    // The retries field holds -1 until the response code is known, then the HTTP status itself.
    loader.setRetries(-1);

    long start = System.currentTimeMillis();

    connection = (HttpURLConnection) address.openConnection();
    if (AppConfig.useMsisdnHeader) {
      connection.setRequestProperty("X-ASMP-MAIN-MSISDN", "+46700000000");
    }

    connection.setRequestProperty("Content-Type", "application/octet-stream");

    // Write data to the request, if the request shall post data
    if (loader.getBody() != null) {
      if (AppConfig.debug) {
        Log.d("AndroidRequest", "loader.getPostData");
      }
      // Automatic redirects are off here, so 302, 303 and 307 reach the check below.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      OutputStream os = connection.getOutputStream();
      if (loader.usesCompression()) {
        // With compression the body is gzipped; closing the stream writes the gzip trailer before
        // the response code is requested.
        os = new GZIPOutputStream(os);
      }

      os.write(loader.getBody());
      os.close();
    }

    reportStatus("before httpConnection.getResponseCode " + (System.currentTimeMillis() - start));
    loader.setRetries(connection.getResponseCode());
    reportStatus("after httpConnection.getResponseCode " + (System.currentTimeMillis() - start) + " responseCode: " + connection.getResponseCode());

    Services.imageFactory.setProgress(loader, 0, 1);

    // 302, 303 and 307 carry their target in the Location header, which loadGated follows.
    if (loader.getRetries() == HttpURLConnection.HTTP_SEE_OTHER ||
            loader.getRetries() == 307 ||
            loader.getRetries() == HttpURLConnection.HTTP_MOVED_TEMP) {
      throw new ProtocolException(connection.getHeaderField("Location"));
    }

    if (loader.getRetries() == HttpURLConnection.HTTP_OK) {
      // Open input stream from server
      responseStream = new DataReader(new BufferedInputStream(connection.getInputStream()), true);
      if (AppConfig.debug) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (String key : headers.keySet()) {
          Log.d("AndroidRequest", key + ": " + headers.get(key));
        }
      }
      loader.setReader(responseStream);
    } else {
      // Any other status fails this attempt after disconnecting.
      connection.disconnect();
      throw new Exception("Http error:" + loader.getRetries());
    }
  }

  /**
   * Closes the response stream and disconnects the connection.
   */
  private synchronized void closeConnection() {
    // Synchronized so cleanup from close() and from loadGated cannot interleave; each resource is
    // nulled after closing, so a second call does nothing.
    if (AppConfig.debug) {
      Log.d("AndroidRequest", "close Connection");
    }
    // Cancel the reading of the response stream
    try {
      if (responseStream != null) {
        responseStream.close();
        responseStream = null;
        loader.setReader((DataReader) null);
      }
    } catch (Exception e) {
      Log.w("AndroidRequest", "cancelRequest2", e);
    }

    if (connection != null) {
      if (AppConfig.debug) {
        Log.d("AndroidRequest", "disconnect");
      }
      try {
        connection.disconnect();
      } catch (Exception e) {
        Log.w("AndroidRequest", "cancelRequest3", e);
      }

      connection = null;
    }
  }

  /**
   * Passes each step to the request; a null status marks the end of the load and removes the
   * request's handler from the network service.
   */
  private void reportStatus(String status) {

    if (AppConfig.debug && status != null) {
      Log.d("AndroidRequest", status);
    }

    loader.registerRequest(status);

    // If status is null it means that the request is over
    if (status == null) {
      Services.network.removeHandler(loader);
    }
  }

  /**
   * Skips the response up to and including the sync bytes 3, 2, 1, 0.
   */
  private void skipSyncBytes() throws IOException {
    int[] magic = {0x03, 0x02, 0x01, 0x00};
    int magicMatch = 0;
    int b = -1;
    try {
      // If the stream ends before the marker, the loop stops and the next read returns -1,
      // reported as -10.
      while ((b = responseStream.read()) != -1) {
        if (b == magic[magicMatch]) {
          magicMatch++;
          if (magicMatch == magic.length) {
            break;
          }
        } else {
          // On a mismatch the search restarts, counting this byte if it is a 3: in 3, 3, 2, 1, 0
          // the second 3 keeps the count at 1, and 2, 1, 0 complete it.
          magicMatch = (b == magic[0]) ? 1 : 0;
        }
      }
    } catch (NullPointerException e) {
      // A null responseStream, as when no connection was opened, surfaces as an IOException.
      throw new IOException("Got no input stream");
    }
  }

  public void close() {
    closeConnection();
  }

  /**
   * Request types 13, 22, 49 and 52 wait 3000 ms for a gate; all others wait 10000 ms.
   */
  private int timeoutFor(int requestType) {
    switch (requestType) {
      case 13:
      case 22:
      case 49:
      case 52:
        return 3000;
    }
    return 10000;
  }
}
