// A small replacement for the maker's web API client library, which can't be had: holds what the origins
// service gives it and reads the web API's URL from the properties.
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

public class FedmonWebApiClientPropertiesConfig implements FedmonWebApiClientConfig {
    public static final String WEB_API_URL_KEY = "fedmonWebApiUrl";

    private final String webApiUrl;
    private final JFedTrustStore trustStore;
    private final List<X509Certificate> userCertificate;
    private final PrivateKey userPrivateKey;
    private final Logger logger;

    public FedmonWebApiClientPropertiesConfig(Properties properties, JFedTrustStore trustStore,
                                              List<X509Certificate> userCertificate, PrivateKey userPrivateKey,
                                              Logger logger) {
        this.webApiUrl = properties.getProperty(WEB_API_URL_KEY);
        this.trustStore = trustStore;
        this.userCertificate = userCertificate;
        this.userPrivateKey = userPrivateKey;
        this.logger = logger;
    }

    @Override
    public String toString() {
        return "FedmonWebApiClientPropertiesConfig{webApiUrl=" + webApiUrl + ", user="
                + (userCertificate == null ? "none" : userCertificate.get(0).getSubjectX500Principal().getName()) + "}";
    }
}
