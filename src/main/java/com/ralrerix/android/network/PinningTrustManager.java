/*
 * Adds public-key pinning on top of the platform's default X.509 trust checks. The constructor
 * takes the first X509TrustManager from the default factory, wraps it in
 * X509TrustManagerExtensions when the device allows, and loads pins from assets laid out as
 * pins/<host>/<certificate file>, each pin being the SHA-1 hash of a certificate's encoded public
 * key. checkServerTrusted runs platform validation first, then checkPinTrust picks the pin list by
 * the leaf certificate's subject common name and accepts the chain only if some certificate in it
 * hashes to a listed pin. With no pins loaded, platform validation alone decides.
 */
package com.ralrerix.android.network;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinningTrustManager implements X509TrustManager {
  /**
   * Case-insensitive match of a cn= attribute where group 2 takes everything up to the next comma,
   * so "CN=api.example.com, O=Org" yields "api.example.com".
   */
  private static final Pattern cnPattern = Pattern.compile("(?i)(cn=)([^,]*)");
  private X509TrustManager defaultTrustManager;
  private X509TrustManagerExtensions x509TrustManagerExtensions;
  /**
   * Maps an asset folder name under pins to the hashes read from that folder; only
   * readPinsFromAsset adds to it, during construction.
   */
  private Map<String, List<byte[]>> hostPins = new HashMap<>();
  private static final String TAG = "PinningTrustManager";
  private static final String PINS_FOLDER = "pins";

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public PinningTrustManager() {
    try {
      TrustManagerFactory tmf =
              TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the system's default trusted certificates.
      tmf.init((KeyStore)null);

      TrustManager[] tms = tmf.getTrustManagers();
      for(int i=0; i<tms.length; ++i) {
        TrustManager tm = tms[i];

        if (tm instanceof X509TrustManager) {
          defaultTrustManager = (X509TrustManager)tm;

          // The extensions class exists only from API 17, so older devices keep just the plain
          // manager.
          if (Utils.hasJellyBeanMR1()) {
            x509TrustManagerExtensions = new X509TrustManagerExtensions((X509TrustManager)tm);
          }

          break;
        }
      }

      // Reached only when the factory calls succeed; on an exception no pins are loaded and both
      // managers stay null, so checkServerTrusted throws.
      readPinsFromAsset();
    } catch (NoSuchAlgorithmException ex) {
      Log.e(TAG, ex.getMessage(), ex);
    } catch (KeyStoreException ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (defaultTrustManager != null) {
      defaultTrustManager.checkClientTrusted(chain, authType);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (x509TrustManagerExtensions != null) {
      // The host argument is null; the returned list is the ordered chain the platform built
      // during validation, and pins are matched against that rather than the array the server
      // sent.
      List<X509Certificate> cleanChain = x509TrustManagerExtensions.checkServerTrusted(chain, authType, null);
      checkPinTrust(cleanChain.toArray(new X509Certificate[cleanChain.size()]));
    }
    else if (defaultTrustManager != null) {
      defaultTrustManager.checkServerTrusted(chain, authType);
      checkPinTrust(chain);
    }
    else {
      throw new CertificateException("No trust manager available to verify the server chain");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return defaultTrustManager != null ? defaultTrustManager.getAcceptedIssuers() : null;
  }

  private void readPinsFromAsset() {
    AssetManager assets = MstrApplication.getInstance().getAssets();

    String[] hosts = null;
    try {
      // A listing failure is treated like an empty folder and loading stops.
      hosts = assets.list(PINS_FOLDER);
    } catch (IOException ignored) {
    }

    if (hosts == null || hosts.length == 0) {
      return;
    }

    for (String host : hosts) {
      String hostPath = PINS_FOLDER + File.separator + host;

      String[] certificatePaths = null;
      try {
        certificatePaths = assets.list(hostPath);
      } catch (IOException ignored) {
      }

      if (certificatePaths == null || certificatePaths.length == 0) {
        continue;
      }

      for (String certificatePath : certificatePaths) {
        Certificate certificate = null;
        byte[] pin = null;
        InputStream stream = null;
        try {
          stream = assets.open(hostPath + File.separator + certificatePath);
          // A file that fails to parse is logged or silently skipped and adds no pin, while the
          // folder's other files still load.
          certificate = CertificateFactory.getInstance("X.509").generateCertificate(stream);
          pin = getSubjectPublicKeyInfoHash(certificate);
        } catch (CertificateException e) {
          Log.e(TAG, e.toString());
        } catch (IOException ignored) {
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException ignored) {
            }
          }
        }

        if (pin != null) {
          List<byte[]> pins = hostPins.get(host);
          if (pins == null) {
            pins = new ArrayList<>();
            pins.add(pin);
            hostPins.put(host, pins);
          }
          else {
            pins.add(pin);
          }
        }
      }
    }
  }

  private void checkPinTrust(X509Certificate[] chain) throws CertificateException {
    // With no pins at all, pinning is off and a chain that passed platform validation is accepted.
    if (hostPins.size() == 0) {
      return;
    }

    // Null when the leaf's common name has no matching folder; then no certificate can match and
    // the chain is rejected once any pin exists.
    List<byte[]> pins = getPins(chain);

    // One matching certificate anywhere in the chain, leaf or issuer, is enough to accept it.
    for (X509Certificate certificate : chain) {
      if (hasValidPin(certificate, pins)) {
        return;
      }
    }

    throw new CertificateException("No valid pins found in chain!");
  }

  private boolean hasValidPin(X509Certificate certificate, List<byte[]> pins) throws CertificateException {
    boolean valid = false;
    if (pins != null && pins.size() != 0) {
      byte[] pin = getSubjectPublicKeyInfoHash(certificate);
      for (byte[] validPin : pins) {
        // Arrays.equals compares contents, since equals on byte arrays only compares references.
        if (Arrays.equals(validPin, pin)) {
          valid = true;
          break;
        }
      }
    }
    return valid;
  }

  private byte[] getSubjectPublicKeyInfoHash(Certificate certificate) throws CertificateException {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA1");
      // Hashes only the key's encoded form, so a re-issued certificate with the same key keeps the
      // same pin.
      return digest.digest(certificate.getPublicKey().getEncoded());
    } catch (NoSuchAlgorithmException e) {
      throw new CertificateException(e);
    }
  }

  private List<byte[]> getPins(X509Certificate[] chain) {
    // Expects a non-empty chain with the server's own certificate first.
    X509Certificate certificate = chain[0];
    String commonName = getSubjectCommonName(certificate);
    return commonName == null ? null : hostPins.get(commonName);
  }

  private String getSubjectCommonName(X509Certificate cert) {
    Matcher matcher = cnPattern.matcher(cert.getSubjectDN().getName());
    return matcher.find() ? matcher.group(2) : null;
  }
}
