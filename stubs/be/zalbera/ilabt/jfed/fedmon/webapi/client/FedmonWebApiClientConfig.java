// A small replacement for the maker's web API client library, which can't be had: the type that the
// origins service hands on. Nothing of it is called.
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

public interface FedmonWebApiClientConfig {
}
