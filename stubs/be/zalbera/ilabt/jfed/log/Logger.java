// A small replacement for the maker's library, which can't be had: the origins service only names the type.
package be.zalbera.ilabt.jfed.log;

public interface Logger {
}
