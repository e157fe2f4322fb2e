/*
 * Hands each TLS hostname check to the default HttpsURLConnection verifier, so OkHttp clients
 * given this verifier decide the same way.
 */
package cn.galbelor.genpai.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class PlatformHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
