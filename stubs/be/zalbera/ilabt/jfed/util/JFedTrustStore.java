// A small replacement for the maker's library, which can't be had: the origins service only creates one
// and hands it on.
package be.zalbera.ilabt.jfed.util;

public class JFedTrustStore {
}
