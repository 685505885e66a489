/* Stand-in for the maker's cmd library, written from the app's calls. */
package br.com.allavio.api.cmd;

/** Holds a value that anonymous classes set and read. */
public class ObjectWrapper<T> {
    public T value;
}
