/*
 * Sends GET requests over HTTPS with basic authentication and returns the status code with the
 * body as text. Callers may add trust stores with addCertificates before requesting. Each
 * doHttpGet builds its trust managers from the merged store at that moment, so certificates added
 * later apply only to later requests.
 */
package com.vmware.vcops.platform.utils;

import com.vmware.vcops.platform.utils.ConfigUserUtils.ConfigUserCredentails;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS GET with basic authentication, trusting the certificates of the given trust stores (and
 * otherwise those of the JVM).
 */
public class HttpsRequester {
   private final ConfigUserCredentails credentials;
   private KeyStore trustStore;

   public HttpsRequester(ConfigUserCredentails credentials) {
      this.credentials = credentials;
   }

   /** Trusts the certificates of the trust store at location. */
   public void addCertificates(String location, String password) throws IOException, GeneralSecurityException {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(location)) {
         store.load(in, password != null ? password.toCharArray() : null);
      }
      // The first store loaded becomes the merged store. Entries of later stores are copied in
      // under "location:alias", so equal aliases from different files do not overwrite each other;
      // for example, alias ca from /a.jks is stored as "/a.jks:ca".
      if (trustStore == null) {
         trustStore = store;
      } else {
         for (String alias : java.util.Collections.list(store.aliases())) {
            trustStore.setCertificateEntry(location + ":" + alias, store.getCertificate(alias));
         }
      }
   }

   public HTTPSResponse doHttpGet(String url) throws IOException, GeneralSecurityException {
      HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
      // Without any added store, the connection keeps the JVM's default socket factory.
      if (trustStore != null) {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(trustStore);
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, tmf.getTrustManagers(), null);
         connection.setSSLSocketFactory(context.getSocketFactory());
      }
      // With null credentials, the request goes out without an Authorization header.
      if (credentials != null) {
         String token = credentials.getUserName() + ":" + credentials.getPassword();
         connection.setRequestProperty("Authorization",
               "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
      }
      connection.setRequestMethod("GET");
      try {
         int code = connection.getResponseCode();
         // Codes of 400 and above are read from the error stream. That stream may be null, in
         // which case the body is the empty string; for example, a 404 returns code 404 with the
         // server's error text.
         InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
         return new HTTPSResponse(code, in != null ? read(in) : "");
      } finally {
         // Runs after the body has been read, whether reading succeeded or threw.
         connection.disconnect();
      }
   }

   private static String read(InputStream in) throws IOException {
      try (InputStream input = in) {
         // All bytes are gathered before decoding, so a UTF-8 character that is split across two
         // reads is still decoded whole.
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int n;
         while ((n = input.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
   }

   public static class HTTPSResponse {
      public final int responseCode;
      public final String responseString;

      public HTTPSResponse(int responseCode, String responseString) {
         this.responseCode = responseCode;
         this.responseString = responseString;
      }
   }
}
